/*
 * Cancels a verification session by passing it unchanged to the repository's cancel call.
 */
package com.lannenex.verify.domain.usecase

import com.lannenex.verify.domain.model.VerificationSession
import com.lannenex.verify.domain.repository.VerificationRepository

class CancelSessionUseCase(private val verification: VerificationRepository) {
    suspend operator fun invoke(session: VerificationSession) {
        verification.cancel(session)
    }
}
