/*
 * Request body reporting a verification outcome with its nonce, challenge, evidence and device
 * signature; the reference may be omitted.
 */
package com.lannenex.verify.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SubmitResultRequestDto(
    val nonce: String,
    val challenge: String,
    val verified: Boolean,
    val evidence: EvidenceDto,
    val deviceSignature: String,
    val verificationReference: String? = null,
)
