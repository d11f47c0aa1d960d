/*
 * Events about one session, each carrying its sessionId. StatusChanged reports progress with an
 * optional reader phase and failure code, while Completed, Cancelled and Expired report how the
 * session ended.
 */
package com.lannenex.verify.domain.model

sealed interface SessionEvent {
    val sessionId: String
    data class StatusChanged(
        override val sessionId: String,
        val status: SessionStatus,
        val phase: ReaderPhase?,
        val failureCode: String?
    ) : SessionEvent

    data class Completed(
        override val sessionId: String,
        val verified: Boolean,
        val verificationReference: String?,
        val failureCode: String?
    ) : SessionEvent

    data class Cancelled(override val sessionId: String) : SessionEvent

    data class Expired(override val sessionId: String) : SessionEvent
}
