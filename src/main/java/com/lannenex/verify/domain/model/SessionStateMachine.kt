/*
 * Guards session status changes and maps a session, plus an optional reader phase, to the screen
 * state to show. canTransition checks a requested move against a fixed table. Terminal statuses
 * have no table entry, so no move out of them is accepted. toUiState decides by status first and
 * reads the phase only for READER_CONNECTED and NFC_READING.
 */
package com.lannenex.verify.domain.model

object SessionStateMachine {

    private val terminal = setOf(
        SessionStatus.VERIFIED, SessionStatus.FAILED, SessionStatus.CANCELLED, SessionStatus.EXPIRED
    )

    /**
     * Statuses absent as keys, the terminal ones and UNKNOWN, allow no outgoing move. NFC_READING
     * lists itself so repeated progress updates while reading are accepted.
     */
    private val allowed: Map<SessionStatus, Set<SessionStatus>> = mapOf(
        SessionStatus.CREATED to setOf(SessionStatus.WAITING_FOR_READER, SessionStatus.CANCELLED, SessionStatus.EXPIRED),
        SessionStatus.WAITING_FOR_READER to setOf(SessionStatus.READER_CONNECTED, SessionStatus.CANCELLED, SessionStatus.EXPIRED),
        SessionStatus.READER_CONNECTED to setOf(SessionStatus.NFC_READING, SessionStatus.CANCELLED, SessionStatus.EXPIRED, SessionStatus.FAILED),
        SessionStatus.NFC_READING to setOf(SessionStatus.VERIFYING, SessionStatus.NFC_READING, SessionStatus.CANCELLED, SessionStatus.EXPIRED, SessionStatus.FAILED),
        SessionStatus.VERIFYING to setOf(SessionStatus.VERIFIED, SessionStatus.FAILED, SessionStatus.CANCELLED, SessionStatus.EXPIRED)
    )

    fun isTerminal(status: SessionStatus): Boolean = status in terminal

    fun canTransition(current: SessionStatus, target: SessionStatus): Boolean {
        // A repeated NFC_READING is accepted before the table lookup; any other same-status move,
        // such as VERIFYING to VERIFYING, returns false.
        if (current == target && current == SessionStatus.NFC_READING) return true
        return allowed[current]?.contains(target) == true
    }

    fun toUiState(session: VerificationSession, phase: ReaderPhase?): VerificationUiState {
        return when (session.status) {
            SessionStatus.CREATED, SessionStatus.WAITING_FOR_READER -> VerificationUiState.WaitingForReader(session)
            // The phase decides here: WAITING_FOR_NFC shows the NFC prompt, while any other phase
            // or null shows the reader as connected.
            SessionStatus.READER_CONNECTED -> if (phase == ReaderPhase.WAITING_FOR_NFC) VerificationUiState.WaitingForNfc(session) else VerificationUiState.ReaderConnected(session)
            SessionStatus.NFC_READING -> when (phase) {
                ReaderPhase.READING_CARD, ReaderPhase.NFC_DETECTED -> VerificationUiState.ReadingCard(session)
                else -> VerificationUiState.WaitingForNfc(session)
            }
            SessionStatus.VERIFYING -> VerificationUiState.Verifying(session)
            SessionStatus.VERIFIED -> VerificationUiState.Success(session.verificationReference ?: "")
            // When failureCode is null or toErrorCode yields null, AUTHENTICATION_FAILED supplies
            // both the error code and its user message.
            SessionStatus.FAILED -> VerificationUiState.Error(session.failureCode?.toErrorCode() ?: VerificationErrorCode.AUTHENTICATION_FAILED, (session.failureCode?.toErrorCode() ?: VerificationErrorCode.AUTHENTICATION_FAILED).toUserMessage())
            SessionStatus.CANCELLED -> VerificationUiState.Error(VerificationErrorCode.CANCELLED, VerificationErrorCode.CANCELLED.toUserMessage())
            SessionStatus.EXPIRED -> VerificationUiState.Error(VerificationErrorCode.EXPIRED, VerificationErrorCode.EXPIRED.toUserMessage())
            SessionStatus.UNKNOWN -> VerificationUiState.Error(VerificationErrorCode.UNKNOWN, VerificationErrorCode.UNKNOWN.toUserMessage())
        }
    }
}
