package com.lannenex.verify.domain.model

data class IdentityVerificationResult(
    val verified: Boolean,
    val chipAuthenticated: Boolean,
    val documentAuthenticated: Boolean,
    val passiveAuthenticationValid: Boolean?,
    val activeAuthenticationValid: Boolean?,
    val errorCode: VerificationErrorCode?,
    val verificationReference: String,
    val evidenceType: EvidenceType
) {
    /**
     * Recomputed on every read. A null or false passiveAuthenticationValid gives a false
     * signatureValid, except for a verified MOCK result.
     */
    val claims: VerificationClaims
        get() = VerificationClaims(
            chipAuthenticated = chipAuthenticated,
            documentAuthentic = documentAuthenticated,
            // In mock mode, a verified result counts as valid passive authentication.
            signatureValid = passiveAuthenticationValid == true || (evidenceType == EvidenceType.MOCK && verified)
        )
}
