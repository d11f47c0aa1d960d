/*
 * Enumerates verification failure causes; toUserMessage collapses several related codes into one
 * shared message.
 */
package com.lannenex.verify.domain.model

enum class VerificationErrorCode {
    CANCELLED,
    EXPIRED,
    NFC_ERROR,
    NFC_TIMEOUT,
    APDU_ERROR,
    ISO_DEP_ERROR,
    PACE_FAILED,
    BAC_FAILED,
    PASSIVE_AUTH_FAILED,
    CHIP_AUTH_FAILED,
    AUTHENTICATION_FAILED,
    INVALID_CARD,
    UNSUPPORTED_CARD,
    PROTOCOL_NOT_IMPLEMENTED,
    NETWORK_ERROR,
    SERVER_ERROR,
    MOCK_DISABLED,
    EVIDENCE_REJECTED,
    /**
     * Returned by toErrorCode when a string matches no constant name.
     */
    UNKNOWN,
}
