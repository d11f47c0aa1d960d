/*
 * Serializable pairing of a type string with nested claims, decoded together.
 */
package com.lannenex.verify.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class EvidenceDto(
    val type: String,
    val claims: EvidenceClaimsDto
)
