/*
 * Serializable request body whose only field is a phase, sent as a plain string.
 */
package com.lannenex.verify.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateStateRequestDto(
    val phase: String,
)
