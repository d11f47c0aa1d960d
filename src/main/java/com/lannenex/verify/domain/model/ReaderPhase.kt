/*
 * Reader progress within a session status; toUiState uses it to pick waiting or reading screens.
 */
package com.lannenex.verify.domain.model

enum class ReaderPhase {
    READER_CONNECTED,
    WAITING_FOR_NFC,
    NFC_DETECTED,
    READING_CARD,
    AUTHENTICATING,
    VERIFYING
}
