package com.lannenex.verify

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import com.lannenex.verify.domain.model.VerificationErrorCode
import com.lannenex.verify.domain.model.VerificationUiState
import com.lannenex.verify.ui.reader.ReaderViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 4 and 7: device B claims by code and reads the mock card; retryNetwork. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val field get() = compose.onNode(hasSetTextAction())

    private fun showsCode(code: String) = SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(code))

    @Test
    fun mockReadEndsVerifiedOnTheBackend() {
        val session = runBlocking { backendRule.otherPhone().createSession() }
        compose.claimOnScreen(session.pairingCode!!)
        compose.awaitText("✓ Kimlik doğrulandı")
        val stored = backendRule.backend.session(session.sessionId)!!
        assertEquals("VERIFIED", stored.status)
        assertTrue(stored.verificationReference!!.startsWith("mock_"))
        compose.onNodeWithText(stored.verificationReference!!).assertIsDisplayed()

        compose.onNodeWithText("Yeni okuma").performClick()
        field.assert(showsCode(""))

        // The same mock reader serves a second read.
        val second = runBlocking { backendRule.otherPhone().createSession() }
        field.performTextInput(second.pairingCode!!)
        compose.onNodeWithText("Oturumu üstlen").performClick()
        compose.awaitText("✓ Kimlik doğrulandı")
        assertEquals("VERIFIED", backendRule.backend.session(second.sessionId)!!.status)
    }

    @Test
    fun codeFieldKeepsLettersAndDigitsAndButtonNeedsSix() {
        compose.onNodeWithText("Kimlik kartını okut").performClick()
        field.performTextInput("ab-12 c")
        field.assert(showsCode("AB12C"))
        compose.onNodeWithText("Oturumu üstlen").assertIsNotEnabled()
        field.performTextInput("d")
        field.assert(showsCode("AB12CD"))
        compose.onNodeWithText("Oturumu üstlen").assertIsEnabled()
        field.performTextInput("ef9x")
        field.assert(showsCode("AB12CDEF"))
    }

    @Test
    fun cancelWhileWaitingThenTekrarDene() {
        app.container.settings.useMockNfc = false
        val session = runBlocking { backendRule.otherPhone().createSession() }
        compose.claimOnScreen(session.pairingCode!!)
        compose.awaitText("Kimlik Kartını Okut")
        compose.onNodeWithText("İptal").performClick()
        compose.awaitText("Kimlik doğrulama iptal edildi.")
        assertEquals("CANCELLED", backendRule.backend.session(session.sessionId)!!.status)

        compose.onNodeWithText("Tekrar dene").performClick()
        field.assert(showsCode(""))
    }

    @Test
    fun unknownCodeShowsTheServerError() {
        compose.claimOnScreen("ZZZZ99")
        compose.awaitText("Sunucu hatası oluştu.")
    }

    @Test
    fun retryNetworkShowsTheSessionOnceTerminal() {
        app.container.settings.useMockNfc = false
        val owner = backendRule.otherPhone()
        val session = runBlocking { owner.createSession() }
        val vm = ReaderViewModel.Factory(app.container).create(ReaderViewModel::class.java)
        vm.onCodeChanged(session.pairingCode!!)
        vm.claim()
        awaitTrue { vm.state.value is VerificationUiState.WaitingForNfc }
        val waiting = vm.state.value

        vm.retryNetwork()
        repeat(20) { idleMain(); Thread.sleep(20) }
        assertEquals(waiting, vm.state.value)

        runBlocking { owner.cancelSession(session) }
        vm.retryNetwork()
        awaitTrue { vm.state.value is VerificationUiState.Error }
        assertEquals(VerificationErrorCode.CANCELLED, (vm.state.value as VerificationUiState.Error).code)
    }
}
