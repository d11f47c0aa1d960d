/*
 * Secure messaging channel that never reports an established session and throws ApduException with
 * PROTOCOL_NOT_IMPLEMENTED on every command.
 */
package com.lannenex.verify.data.nfc

class NotImplementedSecureMessaging : SecureMessagingChannel {
    override val established: Boolean = false

    override suspend fun wrapAndTransceive(command: ApduCommand): ApduResponse {
        throw ApduException(
            "PROTOCOL_NOT_IMPLEMENTED",
            "Secure messaging is not implemented. See TODO in TurkishIdCardReader."
        )
    }
}
