/*
 * Submits an identity verification result for a session and returns the session the repository
 * gives back.
 */
package com.lannenex.verify.domain.usecase

import com.lannenex.verify.domain.model.IdentityVerificationResult
import com.lannenex.verify.domain.model.VerificationSession
import com.lannenex.verify.domain.repository.VerificationRepository
import java.io.IOException
import java.security.NoSuchAlgorithmException

class SubmitVerificationResultUseCase(private val verification: VerificationRepository) {
    /**
     * Declared so Java callers see the IO and missing-algorithm exceptions the repository call can
     * raise.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    suspend operator fun invoke(session: VerificationSession, result: IdentityVerificationResult): VerificationSession =
        verification.submitResult(session, result)
}
