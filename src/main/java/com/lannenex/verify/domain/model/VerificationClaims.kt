/*
 * Holds three boolean verification outcomes: chip authentication, document authenticity and
 * signature validity.
 */
package com.lannenex.verify.domain.model

data class VerificationClaims(
    val chipAuthenticated: Boolean,
    val documentAuthentic: Boolean,
    val signatureValid: Boolean,
)
