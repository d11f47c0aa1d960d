/*
 * Declares the session operations of a verification flow; each suspending call except cancel
 * returns a VerificationSession, while observe returns a Flow of events.
 */
package com.lannenex.verify.domain.repository

import com.lannenex.verify.domain.model.IdentityVerificationResult
import com.lannenex.verify.domain.model.ReaderPhase
import com.lannenex.verify.domain.model.SessionEvent
import com.lannenex.verify.domain.model.VerificationSession
import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.flow.Flow

interface VerificationRepository {
    suspend fun createSession(): VerificationSession
    /**
     * Either token may be null, so a caller can pass one, both or neither.
     */
    suspend fun getSession(sessionId: String, ownerToken: String?, readerToken: String?): VerificationSession
    suspend fun claim(pairingCode: String): VerificationSession
    suspend fun updatePhase(session: VerificationSession, phase: ReaderPhase): VerificationSession
    /**
     * The annotation lets Java callers catch these checked exceptions; Kotlin callers need not.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    suspend fun submitResult(session: VerificationSession, result: IdentityVerificationResult): VerificationSession
    suspend fun cancel(session: VerificationSession)
    fun observe(session: VerificationSession): Flow<SessionEvent>
}
