/*
 * Joins a reader to an existing session by pairing code, making sure the device is registered
 * first.
 */
package com.lannenex.verify.domain.usecase

import com.lannenex.verify.domain.model.VerificationSession
import com.lannenex.verify.domain.repository.DeviceRepository
import com.lannenex.verify.domain.repository.VerificationRepository

/** Käynnistää lukijan sessio-polun: varmistaa laitesession ja liittää lukijan pairing-koodilla. */
class ClaimSessionUseCase(
    private val devices: DeviceRepository,
    private val verification: VerificationRepository,
) {
    suspend operator fun invoke(pairingCode: String): VerificationSession {
        // Must finish before claim runs; if registration throws, claim is never called.
        devices.ensureRegistered()
        return verification.claim(pairingCode)
    }
}
