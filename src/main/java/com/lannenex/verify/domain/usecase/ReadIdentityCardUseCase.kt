package com.lannenex.verify.domain.usecase

import android.nfc.Tag
import com.lannenex.verify.data.local.SettingsDataSource
import com.lannenex.verify.data.nfc.NfcDataSource
import com.lannenex.verify.domain.model.IdentityVerificationResult

/**
 * Yhtenäinen sisääntulo identiteettikortin lukuun.
 *
 * - Laitteella: [fromTag] lukee kortin NFC-tagista.
 * - Mock: [fromMock] palauttaa simuloidun tuloksen, vain kun mock-NFC on päällä.
 */
class ReadIdentityCardUseCase(
    private val nfc: NfcDataSource,
    private val settings: SettingsDataSource,
) {
    /**
     * The nonce must be even-length hex.
     */
    suspend fun fromTag(tag: Tag, sessionNonceHex: String): IdentityVerificationResult =
        nfc.verifyTag(tag, sessionNonceHex.hexToBytes())

    suspend fun fromMock(sessionNonceHex: String): IdentityVerificationResult {
        // Throws IllegalStateException when the mock setting is off, before any nonce parsing.
        check(settings.useMockNfc) { "Mock NFC is off" }
        return nfc.verifyMock(sessionNonceHex.hexToBytes())
    }
}
