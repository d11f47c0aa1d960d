/*
 * Ignores transport and nonce, returning NotImplemented with the configured protocol name.
 */
package com.lannenex.verify.data.nfc

class UnsupportedCardAuthentication(
    private val protocol: String
) : CardAuthentication {
    override suspend fun perform(transport: ApduTransport, sessionNonce: ByteArray): CardAuthOutcome {
        return CardAuthOutcome.NotImplemented(protocol)
    }
}
