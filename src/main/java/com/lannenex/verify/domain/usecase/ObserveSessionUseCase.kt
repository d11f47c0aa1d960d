/*
 * Turns a session into a stream of session events by delegating to the repository's observe call.
 */
package com.lannenex.verify.domain.usecase

import com.lannenex.verify.domain.model.SessionEvent
import com.lannenex.verify.domain.model.VerificationSession
import com.lannenex.verify.domain.repository.VerificationRepository
import kotlinx.coroutines.flow.Flow

class ObserveSessionUseCase(private val verification: VerificationRepository) {
    /**
     * Not a suspend function; it only hands back the Flow, which the caller collects.
     */
    operator fun invoke(session: VerificationSession): Flow<SessionEvent> = verification.observe(session)
}
