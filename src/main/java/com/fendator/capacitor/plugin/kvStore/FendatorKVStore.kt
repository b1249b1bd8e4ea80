/*
 * Exposes a key-value store to the Capacitor web layer: each plugin method reads its arguments
 * from the PluginCall, rejects at once when a required string is absent, and hands the rest to a
 * shared KVStoreViewModel along with a callback. The callback maps the repository's
 * OperationResult onto the call, resolving on Success (with the value and timestamps where the
 * method returns data) and rejecting with the error message on Error. Expired entries are purged
 * once, when the plugin loads.
 */
package com.fendator.capacitor.plugin.kvStore

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.kvStore.repository.EncryptedKVStoreRepository
import com.fendator.capacitor.plugin.kvStore.viewModel.KVStoreViewModel
import com.fendator.capacitor.util.cookies.loadCookies

@CapacitorPlugin(name = "FendatorKVStore")
class FendatorKVStore : Plugin() {
    private companion object {
        const val ERROR_MISSING_KEY = "Key not provided"
        const val ERROR_MISSING_VALUE = "Value not provided"
        const val KEY_KEY = "key"
        const val KEY_VALUE = "value"
        const val KEY_ENCRYPT = "encrypt"
        const val KEY_HANDLE_ASSETS = "handleAssets"
        const val KEY_OVERWRITE_FILES = "overwriteFiles"
        const val HAS_KEY_VALUE = "hasKey"
        const val UPDATED_AT = "updatedAt"
        const val CREATED_AT = "createdAt"
        const val KEY_EXPIRES_AT = "expiresAt"
    }

    /**
     * Built from the bridge on first access, which is normally the purge in load(), and then
     * reused by every later call.
     */
    private val viewModel by lazy { KVStoreViewModel.build(bridge) }

    override fun load() {
        super.load()

        viewModel.removeExpiredEntries()
    }

    @PluginMethod
    fun getItem(call: PluginCall) {
        // reject returns Unit, so the elvis return ends the method before the view model is
        // touched.
        val key = call.getString(KEY_KEY) ?: return call.reject(ERROR_MISSING_KEY)

        viewModel.getItem(key) { result ->
            when (result) {
                is EncryptedKVStoreRepository.OperationResult.Success -> call.resolve(
                    JSObject()
                        .put(KEY_VALUE, result.value)
                        .put(CREATED_AT, result.createdAt)
                        .put(UPDATED_AT, result.updatedAt)
                )

                is EncryptedKVStoreRepository.OperationResult.Error -> call.reject(result.message)
            }
        }
    }

    @PluginMethod
    fun setItem(call: PluginCall) {
        // Runs before the argument checks, so it also happens for calls that are then rejected for
        // a missing key or value.
        loadCookies()

        val key = call.getString(KEY_KEY) ?: return call.reject(ERROR_MISSING_KEY)
        val value = call.getString(KEY_VALUE) ?: return call.reject(ERROR_MISSING_VALUE)
        // Optional flags default to false when absent, while expiresAt has no default and is
        // passed on as null.
        val encrypt = call.getBoolean(KEY_ENCRYPT) ?: false
        val handleAssets = call.getBoolean(KEY_HANDLE_ASSETS) ?: false
        val overwriteFiles = call.getBoolean(KEY_OVERWRITE_FILES) ?: false
        val expiresAt = call.getLong(KEY_EXPIRES_AT)

        return viewModel.setItem(key, value, encrypt, handleAssets, overwriteFiles, expiresAt) { result ->
            when (result) {
                is EncryptedKVStoreRepository.OperationResult.Success -> call.resolve()

                is EncryptedKVStoreRepository.OperationResult.Error -> call.reject(result.message)
            }
        }
    }

    @PluginMethod
    fun hasKey(call: PluginCall) {
        val key = call.getString(KEY_KEY) ?: return call.reject(ERROR_MISSING_KEY)

        return viewModel.hasKey(key) { result ->
            when (result) {
                is EncryptedKVStoreRepository.OperationResult.Success -> call.resolve(
                    JSObject()
                        .put(HAS_KEY_VALUE, true)
                        .put(UPDATED_AT, result.updatedAt)
                        .put(CREATED_AT, result.createdAt)
                )

                is EncryptedKVStoreRepository.OperationResult.Error -> call.reject(result.message)
            }
        }
    }

    @PluginMethod
    fun removeItem(call: PluginCall) {
        val key = call.getString(KEY_KEY) ?: return call.reject(ERROR_MISSING_KEY)
        val handleAssets = call.getBoolean(KEY_HANDLE_ASSETS) ?: false

        return viewModel.removeItem(key, handleAssets) { result ->
            when (result) {
                is EncryptedKVStoreRepository.OperationResult.Success -> call.resolve()

                is EncryptedKVStoreRepository.OperationResult.Error -> call.reject(result.message)
            }
        }
    }
}
