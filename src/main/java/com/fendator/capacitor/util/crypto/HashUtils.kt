/*
 * Hex SHA-256 of the UTF-8 bytes; any input gives 64 lowercase hex characters.
 */
package com.fendator.capacitor.util.crypto

import java.security.MessageDigest

object HashUtils {
    fun sha256Hash(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
}
