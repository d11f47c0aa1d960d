/*
 * Shared ISO 7816 header values, status words and transport defaults used to build commands and
 * check responses.
 */
package com.lannenex.verify.data.nfc

object Iso7816 {
    const val CLA_ISO: Int = 0x00
    const val INS_SELECT: Int = 0xA4
    const val INS_GET_CHALLENGE: Int = 0x84
    const val P1_SELECT_BY_DF_NAME: Int = 0x04
    const val P2_FIRST_OR_ONLY: Int = 0x00
    const val SW1_SUCCESS: Int = 0x90
    const val SW2_SUCCESS: Int = 0x00
    const val SW1_BYTES_REMAINING: Int = 0x61
    const val SW1_WRONG_LENGTH: Int = 0x6C
    /**
     * SW1_SUCCESS and SW2_SUCCESS read as one word: 0x90 shl 8 or 0x00 gives 0x9000.
     */
    const val SW_SUCCESS: Int = 0x9000

    const val INS_READ_BINARY: Int = 0xB0

    const val DEFAULT_TIMEOUT_MS: Int = 5000
    const val MAX_RETRIES: Int = 2
}
