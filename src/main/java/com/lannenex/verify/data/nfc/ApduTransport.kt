package com.lannenex.verify.data.nfc

/** Carries raw APDUs to a card and back. */
interface ApduTransport {
    suspend fun transceive(command: ByteArray): ByteArray

    /** Sends an encoded [ApduCommand] and parses the answer with its status word. */
    suspend fun transceive(command: ApduCommand): ApduResponse = ApduResponse(transceive(command.toBytes()))

    fun close()
}
