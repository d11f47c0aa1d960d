/*
 * Drives the reader side of a verification. A typed pairing code is normalised and claimed, and
 * the session moves to waiting for NFC. A detected tag, or a mock read when that setting is on,
 * then runs phase updates, an identity read tied to the session nonce, and submission of the
 * result. Each step stores the session returned by the use case in `session` and publishes a UI
 * state. `session` and `reading` are shared by onTag, cancel, reset and retryNetwork. bindNfc
 * starts the hardware reader only if it is called once the state is already WaitingForNfc.
 */
package com.lannenex.verify.ui.reader

import android.app.Activity
import android.nfc.Tag
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lannenex.verify.data.local.SettingsDataSource
import com.lannenex.verify.data.nfc.NfcDataSource
import com.lannenex.verify.di.AppContainer
import com.lannenex.verify.domain.model.ReaderPhase
import com.lannenex.verify.domain.model.SessionStateMachine
import com.lannenex.verify.domain.model.VerificationErrorCode
import com.lannenex.verify.domain.model.VerificationSession
import com.lannenex.verify.domain.model.VerificationUiState
import com.lannenex.verify.domain.model.toUserMessage
import com.lannenex.verify.domain.usecase.CancelSessionUseCase
import com.lannenex.verify.domain.usecase.ClaimSessionUseCase
import com.lannenex.verify.domain.usecase.ReadIdentityCardUseCase
import com.lannenex.verify.domain.usecase.RefreshSessionUseCase
import com.lannenex.verify.domain.usecase.SubmitVerificationResultUseCase
import com.lannenex.verify.domain.usecase.UpdateReaderPhaseUseCase
import com.lannenex.verify.ui.requester.toUiError
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Reader-app ViewModel. Owns the full reader flow:
 * claim a session by code → wait → NFC read → submit result.
 */
class ReaderViewModel(
    private val claimSession: ClaimSessionUseCase,
    private val updatePhase: UpdateReaderPhaseUseCase,
    private val submitResult: SubmitVerificationResultUseCase,
    private val cancelSession: CancelSessionUseCase,
    private val refreshSession: RefreshSessionUseCase,
    private val readIdentity: ReadIdentityCardUseCase,
    private val nfc: NfcDataSource,
    private val settings: SettingsDataSource,
) : ViewModel() {

    /**
     * Starts at Idle; the claim, read, cancel, reset and retry paths all write this single flow.
     */
    private val _state = MutableStateFlow<VerificationUiState>(VerificationUiState.Idle)
    val state: StateFlow<VerificationUiState> = _state.asStateFlow()

    private val _pairingCode = MutableStateFlow("")
    val pairingCode: StateFlow<String> = _pairingCode.asStateFlow()

    /**
     * Latest session copy returned by a use case; every phase update replaces it, so the next call
     * builds on the newest copy.
     */
    private var session: VerificationSession? = null
    /**
     * Job of the read in progress; onTag uses it to drop extra tags, and cancel and reset stop it.
     */
    private var reading: Job? = null

    /** Real detected tags. */
    val tags: SharedFlow<Tag> = nfc.tags
    /**
     * Both getters read the settings on every access, so a change to the mock flag applies without
     * recreating the ViewModel.
     */
    val mockEnabled: Boolean get() = settings.useMockNfc
    val nfcReady: Boolean get() = nfc.isHardwareReady() || settings.useMockNfc

    fun onCodeChanged(value: String) {
        // Keeps letters and digits, cuts to 8, then uppercases; for example "ab-12 cd34ef9"
        // becomes "ab12cd34ef9", then "ab12cd34", then "AB12CD34".
        _pairingCode.value = value.filter { it.isLetterOrDigit() }.take(8).uppercase()
    }

    fun claim() {
        val code = _pairingCode.value
        // Codes shorter than 4 characters are ignored without changing the state.
        if (code.length < 4) return
        viewModelScope.launch {
            _state.value = VerificationUiState.CreatingSession
            try {
                val claimed = claimSession(code)
                // Stored before the phase update, so if that update fails, cancel and retryNetwork
                // still have the claimed session.
                session = claimed
                val waiting = updatePhase(claimed, ReaderPhase.WAITING_FOR_NFC)
                session = waiting
                _state.value = VerificationUiState.WaitingForNfc(waiting)
                // In mock mode the read starts at once, with no tag needed.
                if (settings.useMockNfc) startMockRead(waiting)
            } catch (e: Exception) {
                _state.value = e.toUiError()
            }
        }
    }

    fun bindNfc(activity: Activity) {
        if (settings.useMockNfc) return
        // The reader is only started while waiting for a card; runCatching swallows a start
        // failure and leaves the state as it is.
        if (_state.value is VerificationUiState.WaitingForNfc) {
            runCatching { nfc.startReader(activity) }
        }
    }

    fun unbindNfc(activity: Activity) {
        nfc.stopReader(activity)
    }

    /** Handles a detected NFC tag for the current session. */
    fun onTag(tag: Tag) {
        val current = session ?: return
        // Repeated detections of the same card during an active read start no second read.
        if (reading?.isActive == true) return
        reading = viewModelScope.launch {
            try {
                // Two phase updates in a row, first NFC_DETECTED and then READING_CARD; the UI
                // shows ReadingCard after the first one.
                val detected = updatePhase(current, ReaderPhase.NFC_DETECTED)
                session = detected
                _state.value = VerificationUiState.ReadingCard(detected)
                val readingSession = updatePhase(detected, ReaderPhase.READING_CARD)
                session = readingSession
                val result = readIdentity.fromTag(tag, readingSession.nonce)
                val verifying = updatePhase(readingSession, ReaderPhase.VERIFYING)
                session = verifying
                _state.value = VerificationUiState.Verifying(verifying)
                val submitted = submitResult(verifying, result)
                session = submitted
                // The final screen comes from the submitted session through the state machine,
                // with no error passed.
                _state.value = SessionStateMachine.toUiState(submitted, null)
            } catch (e: IOException) {
                runCatching { nfc.stopReaderIfPossible() }
                // Any IOException from any step, including the card read, is shown as a network
                // error; retryNetwork is the way out of it.
                _state.value = VerificationUiState.Error(
                    VerificationErrorCode.NETWORK_ERROR,
                    VerificationErrorCode.NETWORK_ERROR.toUserMessage()
                )
            } catch (e: CancellationException) {
                // A cancelled read leaves the state to reset() or cancel().
                throw e
            } catch (e: Exception) {
                // Other failures become NFC_ERROR, even when they come from a phase update or from
                // submission.
                _state.value = VerificationUiState.Error(
                    VerificationErrorCode.NFC_ERROR,
                    VerificationErrorCode.NFC_ERROR.toUserMessage()
                )
            }
        }
    }

    /** Cancels the current session and any running read. */
    fun cancel() {
        // Captured before launching, so the coroutine cancels the session that was current at the
        // time of the call.
        val current = session
        // The read stops before the remote cancel, so it cannot submit a result meanwhile.
        reading?.cancel()
        viewModelScope.launch {
            if (current != null) {
                // A failed remote cancel is ignored, and CANCELLED is shown anyway; `session` is
                // kept.
                runCatching { cancelSession(current) }
            }
            _state.value = VerificationUiState.Error(
                VerificationErrorCode.CANCELLED,
                VerificationErrorCode.CANCELLED.toUserMessage()
            )
        }
    }

    /**
     * Runs synchronously; the cancelled read rethrows its cancellation, so the Idle state set here
     * is not overwritten.
     */
    fun reset() {
        reading?.cancel()
        session = null
        _pairingCode.value = ""
        _state.value = VerificationUiState.Idle
    }

    /** Manual retry for a network error: re-reads the session and shows it once terminal. */
    fun retryNetwork() {
        // Does nothing when no session exists.
        val current = session ?: return
        viewModelScope.launch {
            runCatching {
                val fresh = refreshSession(current)
                session = fresh
                // The state changes only for a terminal status; otherwise the error screen stays
                // while `session` is updated. Failures are swallowed by runCatching.
                if (SessionStateMachine.isTerminal(fresh.status)) {
                    _state.value = SessionStateMachine.toUiState(fresh, null)
                }
            }
        }
    }

    /**
     * Unlike onTag, it skips READING_CARD and passes the same `current` session to both phase
     * updates, keeping only the VERIFYING result. Errors are mapped through toUiError instead of
     * fixed codes.
     */
    private fun startMockRead(current: VerificationSession) {
        reading = viewModelScope.launch {
            try {
                _state.value = VerificationUiState.ReadingCard(current)
                updatePhase(current, ReaderPhase.NFC_DETECTED)
                val result = readIdentity.fromMock(current.nonce)
                val verifying = updatePhase(current, ReaderPhase.VERIFYING)
                session = verifying
                _state.value = VerificationUiState.Verifying(verifying)
                val submitted = submitResult(verifying, result)
                session = submitted
                _state.value = SessionStateMachine.toUiState(submitted, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = e.toUiError()
            }
        }
    }

    private fun NfcDataSource.stopReaderIfPossible() {
        // No-op.
    }

    /**
     * Builds the ViewModel from the AppContainer's use cases and data sources; modelClass is not
     * checked, so every request returns a ReaderViewModel cast to T.
     */
    class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ReaderViewModel(
            claimSession = container.claimSession,
            updatePhase = container.updateReaderPhase,
            submitResult = container.submitResult,
            cancelSession = container.cancelSession,
            refreshSession = container.refreshSession,
            readIdentity = container.readIdentityCard,
            nfc = container.nfc,
            settings = container.settings,
        ) as T
    }
}
