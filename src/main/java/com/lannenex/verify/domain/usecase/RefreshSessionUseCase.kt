/*
 * Re-fetches a session's current state from the repository and returns the new value.
 */
package com.lannenex.verify.domain.usecase

import com.lannenex.verify.domain.model.VerificationSession
import com.lannenex.verify.domain.repository.VerificationRepository

class RefreshSessionUseCase(private val verification: VerificationRepository) {
    /**
     * Only the id and both tokens of the given session are used for the lookup.
     */
    suspend operator fun invoke(session: VerificationSession): VerificationSession =
        verification.getSession(session.sessionId, session.ownerToken, session.readerToken)
}
