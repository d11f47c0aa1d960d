/*
 * Starts a new verification session, making sure the device is registered before the repository
 * creates it.
 */
package com.lannenex.verify.domain.usecase

import com.lannenex.verify.domain.model.VerificationSession
import com.lannenex.verify.domain.repository.DeviceRepository
import com.lannenex.verify.domain.repository.VerificationRepository

class CreateSessionUseCase(
    private val devices: DeviceRepository,
    private val verification: VerificationRepository,
) {
    /**
     * Varmistaa laitesession ja luo uuden verifiointisession.
     */
    suspend operator fun invoke(): VerificationSession {
        // If registration throws, createSession is never reached and no session is made.
        devices.ensureRegistered()
        return verification.createSession()
    }
}
