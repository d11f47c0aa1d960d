/*
 * Moves a session to a new reader phase through the repository and returns the updated session it
 * reports.
 */
package com.lannenex.verify.domain.usecase

import com.lannenex.verify.domain.model.ReaderPhase
import com.lannenex.verify.domain.model.VerificationSession
import com.lannenex.verify.domain.repository.VerificationRepository

class UpdateReaderPhaseUseCase(private val verification: VerificationRepository) {
    suspend operator fun invoke(session: VerificationSession, phase: ReaderPhase): VerificationSession =
        verification.updatePhase(session, phase)
}
