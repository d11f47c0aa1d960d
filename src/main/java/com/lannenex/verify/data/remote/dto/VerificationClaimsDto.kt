/*
 * Carries three boolean verification outcomes in a form kotlinx.serialization can encode and
 * decode.
 */
package com.lannenex.verify.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class VerificationClaimsDto(
    val chipAuthenticated: Boolean,
    val documentAuthentic: Boolean,
    val signatureValid: Boolean,
)
