/*
 * Picks the first registered card reader whose detect accepts the tag and hands it the whole
 * identity read, passing the session nonce through unchanged.
 */
package com.lannenex.verify.data.nfc

import android.nfc.Tag
import com.lannenex.verify.domain.model.EvidenceType
import com.lannenex.verify.domain.model.IdentityVerificationResult
import com.lannenex.verify.domain.model.VerificationErrorCode

class NfcProtocol(private val readers: List<IdentityCardReader>) {
    suspend fun read(tag: Tag, sessionNonce: ByteArray): IdentityVerificationResult {
        // Readers are tried in list order and the search stops at the first match, so list order
        // sets priority; an empty list or no match gives a failed UNSUPPORTED_CARD result.
        val reader = readers.firstOrNull { it.detect(tag) }
            ?: return IdentityVerificationResult(
                false,
                false,
                false,
                null,
                null,
                VerificationErrorCode.UNSUPPORTED_CARD,
                "",
                EvidenceType.EID_CRYPTO
            )
        NfcDebug.log("Using reader ${reader.name}")
        return reader.readIdentity(tag, sessionNonce)
    }

}
