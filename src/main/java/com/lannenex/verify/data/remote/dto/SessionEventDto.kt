/*
 * Kotlinx-serializable record of one session event, keyed by its type and session id.
 */
package com.lannenex.verify.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only type and sessionId are required; absent keys decode as null.
 */
@Serializable
data class SessionEventDto(
    val type: String,
    val sessionId: String,
    val status: String? = null,
    val phase: String? = null,
    val verified: Boolean? = null,
    val verificationReference: String? = null,
    val failureCode: String? = null,
)
