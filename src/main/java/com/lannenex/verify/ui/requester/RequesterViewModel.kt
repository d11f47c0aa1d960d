/*
 * Runs one requester verification session: it creates the session, observes its server events and
 * turns them into VerificationUiState values on a single StateFlow. start() creates the session
 * and calls listen(), and listen() keeps one collector job whose events go through handleEvent().
 * currentSession is shared by the collector, retries and cancel(). reset() clears it, and
 * handleEvent then drops events that arrive afterwards. I/O failures while observing trigger
 * delayed refreshes and resubscription. Other failures end observation after one last refresh.
 */
package com.lannenex.verify.ui.requester

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lannenex.verify.di.AppContainer
import com.lannenex.verify.domain.model.ReaderPhase
import com.lannenex.verify.domain.model.SessionEvent
import com.lannenex.verify.domain.model.SessionStateMachine
import com.lannenex.verify.domain.model.VerificationErrorCode
import com.lannenex.verify.domain.model.VerificationSession
import com.lannenex.verify.domain.model.VerificationUiState
import com.lannenex.verify.domain.model.toUserMessage
import com.lannenex.verify.domain.usecase.CancelSessionUseCase
import com.lannenex.verify.domain.usecase.CreateSessionUseCase
import com.lannenex.verify.domain.usecase.ObserveSessionUseCase
import com.lannenex.verify.domain.usecase.RefreshSessionUseCase
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch

class RequesterViewModel(
    private val createSession: CreateSessionUseCase,
    private val observeSession: ObserveSessionUseCase,
    private val refreshSession: RefreshSessionUseCase,
    private val cancelSession: CancelSessionUseCase,
) : ViewModel() {
    private val _state = MutableStateFlow<VerificationUiState>(VerificationUiState.Idle)
    val state: StateFlow<VerificationUiState> = _state.asStateFlow()

    private var currentSession: VerificationSession? = null
    private var observeJob: Job? = null

    fun start() {
        // Repeated calls while a session is being created or is in progress return here, so only
        // one session is created at a time.
        if (_state.value !is VerificationUiState.Idle && _state.value !is VerificationUiState.Error) return
        viewModelScope.launch {
            _state.value = VerificationUiState.CreatingSession
            try {
                val session = createSession()
                currentSession = session
                _state.value = VerificationUiState.WaitingForReader(session)
                listen(session)
            } catch (exception: Exception) {
                // The exception is sorted into NETWORK_ERROR or SERVER_ERROR by toUiError below.
                _state.value = exception.toUiError()
            }
        }
    }

    fun cancel() {
        // Does nothing before a session exists, for example while it is still being created.
        val session = currentSession ?: return
        viewModelScope.launch {
            // Failure of the server-side cancel is ignored. The observer is still stopped and the
            // screen still shows CANCELLED.
            runCatching { cancelSession(session) }
            observeJob?.cancel()
            _state.value = VerificationUiState.Error(VerificationErrorCode.CANCELLED, VerificationErrorCode.CANCELLED.toUserMessage())
        }
    }

    fun reset() {
        observeJob?.cancel()
        currentSession = null
        _state.value = VerificationUiState.Idle
    }

    private fun listen(session: VerificationSession) {
        // Cancels any earlier collector so only one observation updates state.
        observeJob?.cancel()
        observeJob = viewModelScope.launch {
            observeSession(session)
                // On I/O errors, back off linearly (capped at 10 s), refresh the session and resubscribe.
                .retryWhen { cause, attempt ->
                    if (cause is IOException && attempt < 8) {
                        delay(minOf((attempt + 1) * 1_000L, 10_000L))
                        // The refresh picks up status changes missed while disconnected. Its
                        // failure is ignored so the resubscription still happens.
                        runCatching {
                            val latest = currentSession ?: session
                            val refreshed = refreshSession(latest)
                            currentSession = refreshed
                            applySession(refreshed)
                        }
                        true
                    } else {
                        false
                    }
                }
                .catch {
                    // The flow has ended for good here. One last refresh shows the latest server
                    // status, and any failure leaves the current state as it is.
                    currentSession?.let { latest -> runCatching { applySession(refreshSession(latest)) } }
                }
                .collect { event -> handleEvent(event) }
        }
    }

    private suspend fun handleEvent(event: SessionEvent) {
        // Events that arrive after reset() cleared the session are dropped.
        val session = currentSession ?: return
        when (event) {
            is SessionEvent.StatusChanged -> {
                // The server copy is preferred. If refreshing fails, the local copy is patched
                // with the status and failure code from the event.
                val refreshed = runCatching { refreshSession(session) }.getOrElse {
                    session.copy(status = event.status, failureCode = event.failureCode)
                }
                currentSession = refreshed
                applySession(refreshed, event.phase)
            }
            is SessionEvent.Completed -> if (event.verified) {
                _state.value = VerificationUiState.Success(event.verificationReference.orEmpty())
            } else {
                // The raw code is matched against the enum names, which is case-sensitive. For
                // example, "EXPIRED" maps to EXPIRED, while null or an unknown name such as
                // "expired" maps to AUTHENTICATION_FAILED.
                val code = event.failureCode?.let { raw ->
                    runCatching { VerificationErrorCode.valueOf(raw) }.getOrNull()
                } ?: VerificationErrorCode.AUTHENTICATION_FAILED
                _state.value = VerificationUiState.Error(code, code.toUserMessage())
            }
            is SessionEvent.Expired -> {
                _state.value = VerificationUiState.Error(VerificationErrorCode.EXPIRED, VerificationErrorCode.EXPIRED.toUserMessage())
            }
            is SessionEvent.Cancelled -> {
                _state.value = VerificationUiState.Error(VerificationErrorCode.CANCELLED, VerificationErrorCode.CANCELLED.toUserMessage())
            }
        }
    }

    private fun applySession(session: VerificationSession, phase: ReaderPhase? = null) {
        // phase is null on the refresh paths in listen(), and only StatusChanged events pass a
        // reader phase.
        _state.value = SessionStateMachine.toUiState(session, phase)
    }

    class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = RequesterViewModel(
            container.createSession,
            container.observeSession,
            container.refreshSession,
            container.cancelSession,
        ) as T
    }
}

fun Exception.toUiError(): VerificationUiState.Error {
    // Besides IOException, messages are matched without regard to case. For example,
    // RuntimeException("Failed to connect to host") maps to NETWORK_ERROR, and an exception with a
    // null message that is not an IOException maps to SERVER_ERROR.
    val isNetwork = this is IOException
        || message?.contains("Unable to resolve", ignoreCase = true) == true
        || message?.contains("Failed to connect", ignoreCase = true) == true
    val code = if (isNetwork) VerificationErrorCode.NETWORK_ERROR else VerificationErrorCode.SERVER_ERROR
    return VerificationUiState.Error(code, code.toUserMessage())
}
