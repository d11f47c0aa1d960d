package com.lannenex.verify.data.nfc

import android.nfc.Tag
import com.lannenex.verify.domain.model.IdentityVerificationResult

/**
 * Common interface for NFC identity card readers.
 * Implement this interface to add support for a new identity document type.
 */
interface IdentityCardReader {
    /**
     * Whether this reader can handle the given tag.
     */
    suspend fun detect(tag: Tag): Boolean
    /**
     * Reads the card for this session nonce.
     */
    suspend fun readIdentity(tag: Tag, sessionNonce: ByteArray): IdentityVerificationResult
    val name: String
}
