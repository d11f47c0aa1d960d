package com.lannenex.verify.data.nfc

/**
 * Card authentication step; each outcome is tied to the caller's session nonce.
 */
interface CardAuthentication {

    /**
     * Runs a card authentication exchange over the given transport,
     * bound to the supplied session nonce.
     */
    suspend fun perform(
        transport: ApduTransport,
        sessionNonce: ByteArray,
    ): CardAuthOutcome
}
