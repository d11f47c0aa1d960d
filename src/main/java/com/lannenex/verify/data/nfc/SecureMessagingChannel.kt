/*
 * Contract for a channel that wraps, sends and returns APDU exchanges.
 */
package com.lannenex.verify.data.nfc

interface SecureMessagingChannel {
    val established: Boolean

    suspend fun wrapAndTransceive(command: ApduCommand): ApduResponse
}
