/*
 * Builds colon-joined text payloads, has the injected DeviceSigner sign their bytes, and returns
 * the signatures as Base64 strings. The claim signature binds only the session and challenge. The
 * result signature also binds the nonce, a 1/0 verdict flag and the claims hash, so flipping any
 * single claim flag changes the signed bytes. claimsHash sits in the companion as a public
 * function, so the same digest can be computed without a signer instance.
 */
package com.lannenex.verify.data.security

import com.lannenex.verify.data.device.DeviceSigner
import com.lannenex.verify.domain.model.VerificationClaims

import java.security.MessageDigest
import java.util.Base64

/**
 * Produces device signatures over the following payloads:
 *
 *   claim:  SIGN( sessionId:challenge:claim )
 *   result: SIGN( sessionId:nonce:challenge:verified:sha256(claims) )
 */
class ResultSigner(private val deviceSigner: DeviceSigner) {

    /**
     * toByteArray encodes as UTF-8, so a verifier must rebuild exactly the same string with the
     * same encoding.
     */
    fun signClaim(sessionId: String, challenge: String): String =
        encode(deviceSigner.sign("$sessionId:$challenge:claim".toByteArray()))

    fun signResult(
        sessionId: String,
        nonce: String,
        challenge: String,
        verified: Boolean,
        claims: VerificationClaims,
    ): String {
        val claimsHash = claimsHash(claims)
        // Example: session s1, nonce n, challenge c and verified true give "s1:n:c:1:" followed by
        // the 64 hex characters of the claims hash.
        val payload = "$sessionId:$nonce:$challenge:${if (verified) "1" else "0"}:$claimsHash"
        return encode(deviceSigner.sign(payload.toByteArray()))
    }

    fun publicKeyPem(): String = deviceSigner.publicKeyPem()

    companion object {
        private fun toFlag(value: Boolean): String = if (value) "1" else "0"

        /**
         * The integrity hash for the claim bundle — lowercase hex SHA-256 over
         * "1"/"0" flags in the fixed order
         * chipAuthenticated|documentAuthentic|signatureValid.
         */
        fun claimsHash(claims: VerificationClaims): String {
            val flags = listOf(
                toFlag(claims.chipAuthenticated),
                toFlag(claims.documentAuthentic),
                toFlag(claims.signatureValid),
            ).joinToString("|")
            // Each of the 32 digest bytes becomes two lowercase hex digits, and "%02x" keeps
            // leading zeros, so byte 0x0a is written "0a".
            return MessageDigest.getInstance("SHA-256")
                .digest(flags.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }

        private fun encode(signature: ByteArray): String =
            Base64.getEncoder().encodeToString(signature)
    }
}
