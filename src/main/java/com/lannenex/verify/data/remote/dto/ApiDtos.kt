/*
 * Converts remote session DTOs into domain models. A session response becomes a
 * VerificationSession, and a pushed event becomes one of the SessionEvent variants. The session
 * mapper can merge with a prior snapshot, so some fields the server leaves out keep their earlier
 * values.
 */
package com.lannenex.verify.data.remote.dto

import com.lannenex.verify.domain.model.ReaderPhase
import com.lannenex.verify.domain.model.SessionEvent
import com.lannenex.verify.domain.model.VerificationClaims
import com.lannenex.verify.domain.model.VerificationSession
import com.lannenex.verify.domain.model.toSessionStatus

/**
 * Only pairingCode, challenge, ownerToken and readerToken fall back to previous when the response
 * has null. Every other field is taken as sent, so a null expiresAt or verification replaces the
 * earlier value. With no previous, omitted fields stay null.
 */
fun SessionResponseDto.toDomain(previous: VerificationSession? = null): VerificationSession =
    VerificationSession(
        sessionId = sessionId,
        status = status.toSessionStatus(),
        pairingCode = pairingCode ?: previous?.pairingCode,
        expiresAt = expiresAt,
        nonce = nonce,
        challenge = challenge ?: previous?.challenge,
        ownerToken = ownerToken ?: previous?.ownerToken,
        readerToken = readerToken ?: previous?.readerToken,
        wsPath = wsPath,
        verificationReference = verificationReference,
        verified = verified,
        verification = verification?.let {
            // Claims are built only when the nested verification object is present; otherwise the
            // session's verification is null.
            VerificationClaims(
                chipAuthenticated = it.chipAuthenticated,
                documentAuthentic = it.documentAuthentic,
                signatureValid = it.signatureValid,
            )
        },
        failureCode = failureCode,
        readerConnected = readerConnected,
    )

/**
 * Three exact type strings pick Completed, Expired or Cancelled. Any other type becomes
 * StatusChanged, with a missing status read as "UNKNOWN". For Completed, a null verified counts as
 * false.
 */
fun SessionEventDto.toDomain(): SessionEvent =
    when (type) {
        "VERIFICATION_COMPLETED" -> SessionEvent.Completed(
            sessionId = sessionId,
            verified = verified == true,
            verificationReference = verificationReference,
            failureCode = failureCode,
        )
        "SESSION_EXPIRED" -> SessionEvent.Expired(sessionId)
        "SESSION_CANCELLED" -> SessionEvent.Cancelled(sessionId)
        else -> SessionEvent.StatusChanged(
            sessionId = sessionId,
            status = (status ?: "UNKNOWN").toSessionStatus(),
            // Unknown phase names map to null instead of failing
            phase = phase?.let { runCatching { ReaderPhase.valueOf(it) }.getOrNull() },
            failureCode = failureCode,
        )
    }
