package com.lannenex.verify.data.nfc

/**
 * A short ISO 7816-4 command APDU: CLA INS P1 P2, then Lc and the data when there is data, then Le
 * when one is expected (256 is sent as 0x00).
 */
class ApduCommand(
    val cla: Int,
    val ins: Int,
    val p1: Int,
    val p2: Int,
    val data: ByteArray = ByteArray(0),
    val le: Int? = null,
) {
    fun toBytes(): ByteArray {
        val header = byteArrayOf(cla.toByte(), ins.toByte(), p1.toByte(), p2.toByte())
        val body = if (data.isEmpty()) ByteArray(0) else byteArrayOf(data.size.toByte()) + data
        val expected = le?.let { byteArrayOf(if (it == 256) 0 else it.toByte()) } ?: ByteArray(0)
        return header + body + expected
    }
}

/** A response APDU: the data, then the status word SW1 SW2 in its last two bytes. */
class ApduResponse(bytes: ByteArray) {
    init {
        require(bytes.size >= 2) { "Truncated APDU response" }
    }

    val data: ByteArray = bytes.copyOfRange(0, bytes.size - 2)
    val sw1: Int = bytes[bytes.size - 2].toInt() and 0xFF
    val sw2: Int = bytes[bytes.size - 1].toInt() and 0xFF
    val sw: Int get() = (sw1 shl 8) or sw2
    val isSuccess: Boolean get() = sw == Iso7816.SW_SUCCESS
}

/** An APDU or card I/O failure; errorCode names the kind, e.g. "ISO_DEP_ERROR" or "APDU_ERROR". */
class ApduException(val errorCode: String, message: String) : Exception(message)
