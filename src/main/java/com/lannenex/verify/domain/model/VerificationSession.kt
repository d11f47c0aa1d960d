/*
 * Snapshot of one verification session; pairingCode, challenge, tokens, verification and
 * failureCode may be null, and failureCode stays a raw string for toErrorCode.
 */
package com.lannenex.verify.domain.model

data class VerificationSession(
    val sessionId: String,
    val status: SessionStatus,
    val pairingCode: String?,
    val expiresAt: String,
    val nonce: String,
    val challenge: String?,
    val ownerToken: String?,
    val readerToken: String?,
    val wsPath: String,
    val verificationReference: String?,
    val verified: Boolean?,
    val verification: VerificationClaims?,
    val failureCode: String?,
    val readerConnected: Boolean,
)
