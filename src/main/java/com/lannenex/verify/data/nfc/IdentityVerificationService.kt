package com.lannenex.verify.data.nfc

import android.nfc.Tag
import com.lannenex.verify.domain.model.IdentityVerificationResult

/**
 * Data layer entry point for identity card verification.
 * Delegates reading to the injected NfcProtocol implementation.
 */
class IdentityVerificationService(private val protocol: NfcProtocol) {

    /**
     * The nonce is passed to the protocol unchanged.
     */
    suspend fun verify(tag: Tag, sessionNonce: ByteArray): IdentityVerificationResult =
        protocol.read(tag, sessionNonce)
}
