/*
 * Reads an identity card over IsoDep by connecting a transport, running the injected card
 * authentication with the session nonce, and turning the outcome into a failed verification result
 * with a matching error code. With the default UnsupportedCardAuthentication the outcome is
 * NotImplemented, so the result carries PROTOCOL_NOT_IMPLEMENTED.
 */
package com.lannenex.verify.data.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import com.lannenex.verify.domain.model.EvidenceType
import com.lannenex.verify.domain.model.IdentityVerificationResult
import com.lannenex.verify.domain.model.VerificationErrorCode

/**
 * Raw APDU protocol reader for Turkish e-ID cards.
 *
 * TODO: Implement PACE/BAC/secure messaging.
 */
class TurkishIdCardReader(
    private val authentication: CardAuthentication = UnsupportedCardAuthentication("TCKK/ICAO-9303")
) : IdentityCardReader {
    override val name: String = "TurkishIdCardReader"

    /**
     * Accepts any tag that exposes IsoDep, so in NfcProtocol this reader claims every such tag it
     * is offered.
     */
    override suspend fun detect(tag: Tag): Boolean = IsoDep.get(tag) != null

    override suspend fun readIdentity(tag: Tag, sessionNonce: ByteArray): IdentityVerificationResult {
        // Connecting happens before the try, so a connect failure reaches the caller and no close
        // is attempted.
        val transport = IsoDepApduTransport.connect(tag)
        return try {
            NfcDebug.log("APDU exchange started")
            val authResult = authentication.perform(transport, sessionNonce)
            NfcDebug.log("PACE/BAC not implemented")
            val errorCode = when (authResult) {
                is CardAuthOutcome.NotImplemented -> VerificationErrorCode.PROTOCOL_NOT_IMPLEMENTED
                is CardAuthOutcome.Failed -> VerificationErrorCode.AUTHENTICATION_FAILED
            }
            // All three flags are false and both nullable fields null, so no identity data leaves
            // this method on any path.
            IdentityVerificationResult(
                false,
                false,
                false,
                null,
                null,
                errorCode,
                "",
                EvidenceType.EID_CRYPTO
            )
        } catch (exception: ApduException) {
            // Only ISO_DEP_ERROR and APDU_ERROR keep their own codes; any other string, such as
            // PROTOCOL_NOT_IMPLEMENTED from the secure messaging stub, becomes NFC_ERROR.
            val errorCode = when (exception.errorCode) {
                "ISO_DEP_ERROR" -> VerificationErrorCode.ISO_DEP_ERROR
                "APDU_ERROR" -> VerificationErrorCode.APDU_ERROR
                else -> VerificationErrorCode.NFC_ERROR
            }
            IdentityVerificationResult(
                false,
                false,
                false,
                null,
                null,
                errorCode,
                "",
                EvidenceType.EID_CRYPTO
            )
        } finally {
            // Runs after success, a caught ApduException, or any other exception.
            transport.close()
        }
    }

}
