/*
 * Wraps an Android IsoDep connection as an ApduTransport, running each exchange on the IO
 * dispatcher and retrying failed attempts. connect opens the tag and returns a ready transport,
 * and callers then call transceive as often as needed and close once at the end.
 */
package com.lannenex.verify.data.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IsoDepApduTransport(
    private val isoDep: IsoDep,
    private val timeoutMs: Int = Iso7816.DEFAULT_TIMEOUT_MS,
    private val maxRetries: Int = Iso7816.MAX_RETRIES,
) : ApduTransport {

    override suspend fun transceive(command: ByteArray): ByteArray = withContext(Dispatchers.IO) {
        if (!isoDep.isConnected) {
            throw ApduException("ISO_DEP_ERROR", "IsoDep is not connected")
        }
        isoDep.timeout = timeoutMs
        var lastError: Exception? = null
        // With the default maxRetries of 2 this makes up to three attempts. A response shorter
        // than two bytes counts as a failure and is retried, and only the last error's message is
        // kept.
        repeat(maxRetries + 1) {
            try {
                val response = isoDep.transceive(command)
                if (response.size < 2) {
                    throw ApduException("APDU_ERROR", "Truncated APDU response")
                }
                return@withContext response
            } catch (error: Exception) {
                lastError = error
            }
        }
        throw ApduException("APDU_ERROR", lastError?.message ?: "APDU transceive failed")
    }

    override fun close() {
        // Errors from closing are swallowed, so close can run in cleanup paths.
        runCatching { isoDep.close() }
    }

    companion object {
        fun connect(
            tag: Tag,
            timeoutMs: Int = Iso7816.DEFAULT_TIMEOUT_MS,
        ): IsoDepApduTransport {
            val isoDep = IsoDep.get(tag)
                ?: throw ApduException("ISO_DEP_ERROR", "Tag is not IsoDep")
            isoDep.connect()
            isoDep.timeout = timeoutMs
            return IsoDepApduTransport(isoDep, timeoutMs)
        }
    }
}
