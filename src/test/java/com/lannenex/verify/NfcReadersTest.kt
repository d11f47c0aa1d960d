package com.lannenex.verify

import android.nfc.tech.IsoDep
import com.lannenex.verify.data.nfc.ApduCommand
import com.lannenex.verify.data.nfc.ApduException
import com.lannenex.verify.data.nfc.ApduResponse
import com.lannenex.verify.data.nfc.ApduTransport
import com.lannenex.verify.data.nfc.CardAuthOutcome
import com.lannenex.verify.data.nfc.CardAuthentication
import com.lannenex.verify.data.nfc.FakeApduTransport
import com.lannenex.verify.data.nfc.IsoDepApduTransport
import com.lannenex.verify.data.nfc.MockIdentityCardReader
import com.lannenex.verify.data.nfc.TurkishIdCardReader
import com.lannenex.verify.domain.model.VerificationErrorCode
import java.util.LinkedList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/** APDU encoding, the IsoDep transport and the card readers' error mapping. */
@RunWith(RobolectricTestRunner::class)
class NfcReadersTest {
    private val success = bytes(0x90, 0x00)
    private val nonce = byteArrayOf(1)

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun connectedIsoDep(vararg answers: ByteArray?) = IsoDep.get(isoDepTag()).apply {
        // A null answer makes the shadow throw IOException.
        shadowOf(this).setTransceiveResponseQueue(LinkedList(answers.toList()))
        connect()
    }

    private fun errorCode(block: suspend () -> Unit) =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as ApduException).errorCode

    @Test
    fun apduCommandAndResponseEncoding() {
        assertArrayEquals(bytes(0x00, 0xA4, 0x04, 0x00, 0x01, 0x00), ApduCommand(0x00, 0xA4, 0x04, 0x00, byteArrayOf(0)).toBytes())
        assertArrayEquals(bytes(0x00, 0x84, 0x00, 0x00, 0x08), ApduCommand(0x00, 0x84, 0x00, 0x00, le = 8).toBytes())
        assertArrayEquals(bytes(0x00, 0xB0, 0x00, 0x00, 0x00), ApduCommand(0x00, 0xB0, 0x00, 0x00, le = 256).toBytes())
        assertArrayEquals(bytes(0x00, 0xB0, 0x00, 0x00), ApduCommand(0x00, 0xB0, 0x00, 0x00).toBytes())

        val answer = ApduResponse(bytes(0x11, 0x22, 0x90, 0x00))
        assertTrue(answer.isSuccess)
        assertArrayEquals(bytes(0x11, 0x22), answer.data)
        val refused = ApduResponse(bytes(0x69, 0x82))
        assertFalse(refused.isSuccess)
        assertEquals(0x6982, refused.sw)
    }

    @Test
    fun isoDepTransportRetriesAndMapsErrors() {
        val command = bytes(0x00, 0x84, 0x00, 0x00, 0x08)
        // A truncated answer counts as a failed attempt and is retried.
        assertArrayEquals(success, runBlocking { IsoDepApduTransport(connectedIsoDep(bytes(0x6A), success)).transceive(command) })
        // Three failed attempts end the call, though a fourth would have answered.
        assertEquals("APDU_ERROR", errorCode { IsoDepApduTransport(connectedIsoDep(null, null, null, success)).transceive(command) })
        assertEquals("ISO_DEP_ERROR", errorCode { IsoDepApduTransport(IsoDep.get(isoDepTag())).transceive(command) })
        assertEquals("ISO_DEP_ERROR", errorCode { IsoDepApduTransport.connect(ShadowNfcAdapter.createMockTag()) })
    }

    @Test
    fun cardReadersMapOutcomesAndErrors() = runBlocking {
        fun reader(outcome: () -> CardAuthOutcome) = TurkishIdCardReader(object : CardAuthentication {
            override suspend fun perform(transport: ApduTransport, sessionNonce: ByteArray) = outcome()
        })
        suspend fun TurkishIdCardReader.code() = readIdentity(isoDepTag(), nonce).errorCode

        assertEquals(VerificationErrorCode.PROTOCOL_NOT_IMPLEMENTED, TurkishIdCardReader().code())
        assertEquals(VerificationErrorCode.AUTHENTICATION_FAILED, reader { CardAuthOutcome.Failed }.code())
        assertEquals(VerificationErrorCode.ISO_DEP_ERROR, reader { throw ApduException("ISO_DEP_ERROR", "lost") }.code())
        assertEquals(VerificationErrorCode.APDU_ERROR, reader { throw ApduException("APDU_ERROR", "bad") }.code())
        assertEquals(VerificationErrorCode.NFC_ERROR, reader { throw ApduException("PROTOCOL_NOT_IMPLEMENTED", "no") }.code())
        // A tag that is not IsoDep is taken by no reader.
        assertEquals(VerificationErrorCode.UNSUPPORTED_CARD, app.container.readIdentityCard.fromTag(ShadowNfcAdapter.createMockTag(), "00").errorCode)

        assertEquals(VerificationErrorCode.AUTHENTICATION_FAILED, MockIdentityCardReader(transport = FakeApduTransport.failureScript()).simulate(nonce).errorCode)
        val selectRefused = FakeApduTransport(listOf({ _: ByteArray -> true } to bytes(0x6A, 0x82)))
        assertEquals(VerificationErrorCode.APDU_ERROR, MockIdentityCardReader(transport = selectRefused).simulate(nonce).errorCode)
    }
}
