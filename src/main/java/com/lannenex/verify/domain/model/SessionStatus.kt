/*
 * Enumerates verification session states; toSessionStatus maps any unrecognized status name to
 * UNKNOWN.
 */
package com.lannenex.verify.domain.model

enum class SessionStatus {
    CREATED,
    WAITING_FOR_READER,
    READER_CONNECTED,
    NFC_READING,
    VERIFYING,
    VERIFIED,
    FAILED,
    CANCELLED,
    EXPIRED,
    UNKNOWN,
}
