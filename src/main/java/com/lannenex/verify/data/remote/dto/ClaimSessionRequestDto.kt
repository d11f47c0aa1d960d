/*
 * Serializable request body carrying a pairing code and a signed challenge string.
 */
package com.lannenex.verify.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ClaimSessionRequestDto(
    val pairingCode: String,
    val signedChallenge: String,
)
