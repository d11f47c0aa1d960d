/*
 * Serializable set of three Boolean claims; none has a default, so decoding requires each.
 */
package com.lannenex.verify.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class EvidenceClaimsDto(
    val chipAuthenticated: Boolean,
    val documentAuthentic: Boolean,
    val signatureValid: Boolean
)
