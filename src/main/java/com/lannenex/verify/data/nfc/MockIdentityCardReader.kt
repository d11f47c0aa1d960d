/*
 * Simulates reading an identity card by sending SELECT and GET CHALLENGE through an ApduTransport,
 * by default the scripted fake, and builds a result marked as mock evidence. readIdentity ignores
 * the tag and hands off to simulate, which NfcDataSource also calls directly. The succeed flag and
 * the transport's answers choose between an all-true result and a failure carrying an error code.
 */
package com.lannenex.verify.data.nfc

import android.nfc.Tag
import com.lannenex.verify.domain.model.EvidenceType
import com.lannenex.verify.domain.model.IdentityVerificationResult
import com.lannenex.verify.domain.model.VerificationErrorCode
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Fake reader that does not require real NFC hardware.
 */
class MockIdentityCardReader(
    private val succeed: Boolean = true,
    private val transport: ApduTransport = FakeApduTransport.successScript(),
) : IdentityCardReader {

    override val name: String = "MockIdentityCardReader"

    override suspend fun detect(tag: Tag): Boolean = true

    override suspend fun readIdentity(tag: Tag, sessionNonce: ByteArray): IdentityVerificationResult =
        simulate(sessionNonce)

    /** Hardware-free entry point that runs a scripted APDU exchange. */
    suspend fun simulate(sessionNonce: ByteArray): IdentityVerificationResult {
        // An empty nonce throws IllegalArgumentException before the try block, so the transport is
        // neither used nor closed.
        require(sessionNonce.isNotEmpty()) { "Session nonce required" }
        // The transport is closed after every exchange, so the scripted fake starts again from
        // its first step on the next read.
        try {
            NfcDebug.log("NFC detected")
            // On a full run the three delays add up to 1150 ms, pacing the simulated steps.
            delay(350)
            NfcDebug.log("APDU exchange started")
            val selected = transport.transceive(
                ApduCommand(Iso7816.CLA_ISO, Iso7816.INS_SELECT, Iso7816.P1_SELECT_BY_DF_NAME, Iso7816.P2_FIRST_OR_ONLY, byteArrayOf(0x00)),
            )
            // A rejected SELECT returns APDU_ERROR at once, and the finally block still closes the
            // transport.
            if (!selected.isSuccess) {
                return failure(VerificationErrorCode.APDU_ERROR)
            }
            delay(400)
            NfcDebug.log("PACE started")
            val challenge = transport.transceive(
                ApduCommand(Iso7816.CLA_ISO, Iso7816.INS_GET_CHALLENGE, 0x00, 0x00, le = 8),
            )
            delay(400)
            // Success needs both the succeed flag and a successful challenge status. With succeed
            // false the result is AUTHENTICATION_FAILED even if the card answered correctly.
            return if (succeed && challenge.isSuccess) {
                NfcDebug.log("Authentication success")
                IdentityVerificationResult(
                    verified = true,
                    chipAuthenticated = true,
                    documentAuthenticated = true,
                    passiveAuthenticationValid = true,
                    activeAuthenticationValid = true,
                    errorCode = null,
                    verificationReference = "mock_${UUID.randomUUID().toString().take(8)}",
                    evidenceType = EvidenceType.MOCK,
                )
            } else {
                NfcDebug.log("Authentication failed")
                failure(VerificationErrorCode.AUTHENTICATION_FAILED)
            }
        } finally {
            transport.close()
        }
    }

    /**
     * Every check flag is false and the reference is empty, so callers must read errorCode to
     * learn why.
     */
    private fun failure(code: VerificationErrorCode) = IdentityVerificationResult(
        verified = false,
        chipAuthenticated = false,
        documentAuthenticated = false,
        passiveAuthenticationValid = false,
        activeAuthenticationValid = false,
        errorCode = code,
        verificationReference = "",
        evidenceType = EvidenceType.MOCK,
    )
}
