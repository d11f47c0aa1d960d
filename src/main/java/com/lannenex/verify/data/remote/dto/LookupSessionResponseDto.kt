/*
 * Serializable lookup response holding four fields, expiry included, all as plain strings.
 */
package com.lannenex.verify.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LookupSessionResponseDto(
    val sessionId: String,
    val status: String,
    val challenge: String,
    val expiresAt: String
)
