package com.lannenex.verify

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.lannenex.verify.domain.model.VerificationUiState
import com.lannenex.verify.ui.reader.ReaderViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/** Job 5: mock off, reader mode while waiting, an IsoDep tag through the real card reader. */
@RunWith(RobolectricTestRunner::class)
class NfcTest {
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val adapter get() = shadowOf(NfcAdapter.getDefaultAdapter(app))

    @Before
    fun nfcHardwareOnMockOff() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        adapter.setEnabled(true)
        app.container.settings.useMockNfc = false
    }

    private fun claimWaitingForCard(): String {
        val session = runBlocking { backendRule.otherPhone().createSession() }
        compose.claimOnScreen(session.pairingCode!!)
        compose.awaitText("Kimlik Kartını Okut")
        return session.sessionId
    }

    @Test
    fun isoDepTagEndsInASubmittedFailure() {
        val sessionId = claimWaitingForCard()
        compose.awaitText("NFC hazır ✓")
        assertTrue(adapter.isInReaderMode)

        adapter.dispatchTagDiscovered(isoDepTag())
        compose.awaitText("Kimlik doğrulanamadı")
        assertEquals("FAILED", backendRule.backend.session(sessionId)!!.status)
        assertFalse(adapter.isInReaderMode)
    }

    @Test
    fun resetDuringATagReadStaysIdle() {
        val session = runBlocking { backendRule.otherPhone().createSession() }
        val vm = ReaderViewModel.Factory(app.container).create(ReaderViewModel::class.java)
        vm.onCodeChanged(session.pairingCode!!)
        vm.claim()
        awaitTrue { vm.state.value is VerificationUiState.WaitingForNfc }

        vm.onTag(isoDepTag())
        vm.reset()
        repeat(20) { idleMain(); Thread.sleep(20) }
        assertEquals(VerificationUiState.Idle, vm.state.value)
    }

    @Test
    fun leavingTheScreenEndsReaderMode() {
        adapter.setEnabled(false)
        claimWaitingForCard()
        compose.awaitText("NFC kapalı")
        assertTrue(adapter.isInReaderMode)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.awaitText("Uzaktan kimlik doğrulama")
        assertFalse(adapter.isInReaderMode)
    }
}
