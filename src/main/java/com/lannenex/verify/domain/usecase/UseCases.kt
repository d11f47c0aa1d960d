/*
 * Decodes hex text into bytes for the session-nonce use cases.
 */
package com.lannenex.verify.domain.usecase

/** Muuntaa heksamerkkijonon tavuiksi; välilyönnit ohitetaan. */
internal fun String.hexToBytes(): ByteArray {
    val clean = lowercase().replace(" ", "")
    // Odd length throws IllegalArgumentException, and non-hex pairs throw in toInt; e.g. "AB 01"
    // becomes "ab01", then bytes 0xAB, 0x01.
    require(clean.length % 2 == 0)
    return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
