/*
 * Stores each key as a JSON string with the value, an encrypted flag, and createdAt, updatedAt and
 * optional expiresAt in epoch milliseconds. Lookups and removal return OperationResult.Error only
 * for an absent key; parse or decryption failures throw to the caller. An encrypted value is the
 * Base64 of a random IV followed by the GCM ciphertext and tag, so decrypt can split it again.
 */
package com.fendator.capacitor.plugin.kvStore.repository

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Keeps each entry as JSON in the app's private SharedPreferences; an encrypted value is stored
 * AES/GCM-encrypted with a key that is made once and kept in a private preferences file of its own.
 */
class EncryptedKVStoreRepository(context: Context) {
    sealed interface OperationResult {
        data class Success(val value: String?, val createdAt: Long?, val updatedAt: Long?) : OperationResult
        data class Error(val message: String) : OperationResult
    }

    private val entries = context.getSharedPreferences(ENTRIES, Context.MODE_PRIVATE)
    private val keys = context.getSharedPreferences(KEYS, Context.MODE_PRIVATE)

    /**
     * Read from the keys file on first use, or generated as a 256-bit AES key and committed there,
     * so values stay decryptable across restarts.
     */
    private val secretKey: SecretKey by lazy {
        keys.getString(SECRET_KEY, null)?.let { SecretKeySpec(Base64.decode(it, Base64.NO_WRAP), AES) }
            ?: KeyGenerator.getInstance(AES).apply { init(KEY_SIZE) }.generateKey().also {
                keys.edit().putString(SECRET_KEY, Base64.encodeToString(it.encoded, Base64.NO_WRAP)).commit()
            }
    }

    fun getItem(key: String): OperationResult = find(key) { entry ->
        entry.getString(VALUE).let { if (entry.getBoolean(ENCRYPTED)) decrypt(it) else it }
    }

    /**
     * Success with a null value when the key exists.
     */
    fun hasKey(key: String): OperationResult = find(key) { null }

    /**
     * Overwriting keeps the first createdAt and moves updatedAt to now. Success returns the plain
     * input value, not the ciphertext. A null expiresAt is omitted by putOpt, so the entry never
     * expires.
     */
    fun setItem(key: String, value: String, encrypt: Boolean, expiresAt: Long?): OperationResult {
        val now = System.currentTimeMillis()
        val createdAt = entry(key)?.getLong(CREATED_AT) ?: now
        val entry = JSONObject()
            .put(VALUE, if (encrypt) encrypt(value) else value)
            .put(ENCRYPTED, encrypt)
            .put(CREATED_AT, createdAt)
            .put(UPDATED_AT, now)
            .putOpt(EXPIRES_AT, expiresAt)
        entries.edit().putString(key, entry.toString()).commit()
        return OperationResult.Success(value, createdAt, now)
    }

    fun removeItem(key: String): OperationResult {
        if (!entries.contains(key)) return OperationResult.Error(ERROR_KEY_NOT_FOUND)
        entries.edit().remove(key).commit()
        return OperationResult.Success(null, null, null)
    }

    fun removeExpiredEntries() {
        val now = System.currentTimeMillis()
        val editor = entries.edit()
        // A missing expiresAt reads as Long.MAX_VALUE and never expires; e.g. expiresAt 1000 with
        // now 2000 is removed. All removals share one commit.
        entries.all.filter { (_, entry) -> JSONObject(entry as String).optLong(EXPIRES_AT, Long.MAX_VALUE) < now }
            .keys.forEach { editor.remove(it) }
        editor.commit()
    }

    private fun entry(key: String): JSONObject? = entries.getString(key, null)?.let { JSONObject(it) }

    private fun find(key: String, value: (JSONObject) -> String?): OperationResult {
        val entry = entry(key) ?: return OperationResult.Error(ERROR_KEY_NOT_FOUND)
        return OperationResult.Success(value(entry), entry.getLong(CREATED_AT), entry.getLong(UPDATED_AT))
    }

    private fun encrypt(value: String): String {
        // A fresh random IV per value: GCM must never reuse an IV under one key, and equal values
        // encrypt differently.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, iv)) }
        // E.g. a 5-byte value gives 12 IV bytes + 5 ciphertext bytes + 16 tag bytes = 33 bytes
        // before Base64.
        return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    private fun decrypt(value: String): String {
        val bytes = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
            .apply { init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE)) }
        // doFinal checks the tag and throws if the data was altered or the key differs.
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }

    private companion object {
        const val ENTRIES = "kv_store"
        const val KEYS = "kv_store_keys"
        const val SECRET_KEY = "secret_key"
        const val AES = "AES"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_SIZE = 256
        const val IV_SIZE = 12
        const val TAG_BITS = 128
        const val VALUE = "value"
        const val ENCRYPTED = "encrypted"
        const val CREATED_AT = "createdAt"
        const val UPDATED_AT = "updatedAt"
        const val EXPIRES_AT = "expiresAt"
        const val ERROR_KEY_NOT_FOUND = "Key not found"
    }
}
