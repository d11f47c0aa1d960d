/*
 * Models a closed set of verification screen states; because the interface is sealed, a when over
 * it can be exhaustive without an else branch.
 */
package com.lannenex.verify.domain.model

sealed interface VerificationUiState {
    data object Idle : VerificationUiState
    data object CreatingSession : VerificationUiState
    /**
     * Five states carry the session, while Success keeps only a reference and Error a code with a
     * message.
     */
    data class WaitingForReader(val session: VerificationSession) : VerificationUiState
    data class ReaderConnected(val session: VerificationSession) : VerificationUiState
    data class WaitingForNfc(val session: VerificationSession) : VerificationUiState
    data class ReadingCard(val session: VerificationSession) : VerificationUiState
    data class Verifying(val session: VerificationSession) : VerificationUiState
    data class Success(val reference: String) : VerificationUiState
    data class Error(val code: VerificationErrorCode, val userMessage: String) : VerificationUiState
}
