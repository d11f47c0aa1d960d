/*
 * Plays back a fixed list of command matchers and responses in place of a card, so reader code can
 * run without NFC hardware. Each transceive checks the command against the current step, and only
 * a match moves to the next step. close rewinds the script so one instance can serve repeated
 * exchanges.
 */
package com.lannenex.verify.data.nfc

class FakeApduTransport(
    private val script: List<Pair<(ByteArray) -> Boolean, ByteArray>>,
) : ApduTransport {

    private var index = 0

    override suspend fun transceive(command: ByteArray): ByteArray {
        // Once every step has been used, further calls fail with IllegalStateException instead of
        // returning a status.
        check(index < script.size) { "No scripted APDU response remaining" }
        val (matcher, response) = script[index]
        if (!matcher(command)) {
            // Unexpected command: answer with "file not found" and stay on this step.
            return byteArrayOf(0x6A, 0x82.toByte())
        }
        index++
        return response
    }

    override fun close() {
        // Nothing to release in the fake; the script is rewound for the next exchange.
        index = 0
    }

    companion object {
        /**
         * Two steps: SELECT, then GET CHALLENGE answered with eight data bytes plus the success
         * status, ten bytes in all.
         */
        fun successScript(): FakeApduTransport = FakeApduTransport(
            listOf(
                { c: ByteArray -> c.size >= 4 && c[1] == Iso7816.INS_SELECT.toByte() } to
                    byteArrayOf(Iso7816.SW1_SUCCESS.toByte(), Iso7816.SW2_SUCCESS.toByte()),
                { c: ByteArray -> c.size >= 4 && c[1] == Iso7816.INS_GET_CHALLENGE.toByte() } to
                    byteArrayOf(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x78) +
                        byteArrayOf(Iso7816.SW1_SUCCESS.toByte(), Iso7816.SW2_SUCCESS.toByte()),
            ),
        )

        fun failureScript(): FakeApduTransport = FakeApduTransport(
            listOf(
                { c: ByteArray -> c.size >= 4 && c[1] == Iso7816.INS_SELECT.toByte() } to
                    byteArrayOf(Iso7816.SW1_SUCCESS.toByte(), Iso7816.SW2_SUCCESS.toByte()),
                { _: ByteArray -> true } to byteArrayOf(0x69, 0x82.toByte()),
            ),
        )
    }
}
