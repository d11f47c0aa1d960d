/*
 * Serializable request body carrying only a pairing code for session lookup.
 */
package com.lannenex.verify.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LookupSessionRequestDto(
    val pairingCode: String
)
