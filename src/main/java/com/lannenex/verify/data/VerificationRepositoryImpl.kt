package com.lannenex.verify.data

import com.lannenex.verify.data.remote.VerificationApi
import com.lannenex.verify.data.remote.WebSocketDataSource
import com.lannenex.verify.data.remote.dto.ClaimSessionRequestDto
import com.lannenex.verify.data.remote.dto.EvidenceClaimsDto
import com.lannenex.verify.data.remote.dto.EvidenceDto
import com.lannenex.verify.data.remote.dto.LookupSessionRequestDto
import com.lannenex.verify.data.remote.dto.SubmitResultRequestDto
import com.lannenex.verify.data.remote.dto.UpdateStateRequestDto
import com.lannenex.verify.data.remote.dto.toDomain
import com.lannenex.verify.data.security.ResultSigner
import com.lannenex.verify.domain.model.IdentityVerificationResult
import com.lannenex.verify.domain.model.ReaderPhase
import com.lannenex.verify.domain.model.SessionEvent
import com.lannenex.verify.domain.model.VerificationSession
import com.lannenex.verify.domain.repository.VerificationRepository
import kotlinx.coroutines.flow.Flow

class VerificationRepositoryImpl(
    private val apiProvider: () -> VerificationApi,
    private val webSocket: WebSocketDataSource,
    private val signer: ResultSigner
) : VerificationRepository {
    private val api get() = apiProvider()

    override suspend fun createSession(): VerificationSession = api.createSession().toDomain()

    override suspend fun getSession(sessionId: String, ownerToken: String?, readerToken: String?): VerificationSession =
        api.getSession(sessionId, ownerToken, readerToken).toDomain()

    override suspend fun claim(pairingCode: String): VerificationSession {
        // The code is trimmed and upper-cased, so " ab12 " and "AB12" look up the same session,
        // and the same normalized code is sent again with the claim.
        val lookup = api.lookup(LookupSessionRequestDto(pairingCode.trim().uppercase()))
        val proof = signer.signClaim(lookup.sessionId, lookup.challenge)
        return api.claim(
            lookup.sessionId,
            ClaimSessionRequestDto(pairingCode.trim().uppercase(), proof)
        ).toDomain()
    }

    override suspend fun updatePhase(session: VerificationSession, phase: ReaderPhase): VerificationSession =
        api.updateState(session.sessionId, UpdateStateRequestDto(phase.name), session.readerToken).toDomain(session)

    override suspend fun submitResult(
        session: VerificationSession,
        result: IdentityVerificationResult
    ): VerificationSession {
        // Throws IllegalStateException before any signing or network call when the session has no
        // challenge.
        val challenge = session.challenge ?: error("Missing session challenge")
        val claims = result.claims
        // The signature uses the same nonce, challenge and verdict that are placed in the request
        // body below.
        val signature = signer.signResult(
            session.sessionId,
            session.nonce,
            challenge,
            result.verified,
            claims
        )
        return api.submitResult(
            session.sessionId,
            SubmitResultRequestDto(
                session.nonce,
                challenge,
                result.verified,
                EvidenceDto(
                    result.evidenceType.name,
                    EvidenceClaimsDto(claims.chipAuthenticated, claims.documentAuthentic, claims.signatureValid)
                ),
                signature,
                // A blank reference is sent as absent
                result.verificationReference.ifBlank { null }
            ),
            session.readerToken
        ).toDomain(session)
    }

    override suspend fun cancel(session: VerificationSession) {
        api.cancel(session.sessionId, session.ownerToken, session.readerToken)
    }

    /**
     * Returns the data source's flow directly, without filtering or mapping its events.
     */
    override fun observe(session: VerificationSession): Flow<SessionEvent> =
        webSocket.observe(session.sessionId, session.ownerToken)
}
