package com.lannenex.verify.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Session state returned by the backend. Owner and reader tokens are optional
 * and may be absent from a response.
 */
@Serializable
data class SessionResponseDto(
    val sessionId: String,
    val status: String,
    val pairingCode: String? = null,
    val expiresAt: String,
    val nonce: String,
    val challenge: String? = null,
    val ownerToken: String? = null,
    val readerToken: String? = null,
    val wsPath: String,
    val verificationReference: String? = null,
    val verified: Boolean? = null,
    val verification: VerificationClaimsDto? = null,
    val failureCode: String? = null,
    val readerConnected: Boolean = false,
)
