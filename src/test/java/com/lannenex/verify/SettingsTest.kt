package com.lannenex.verify

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lannenex.verify.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.StubBackend

/** Job 2: Settings keeps the backend URL and Mock NFC across restarts; "Geri" drops edits. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val field get() = compose.onNode(hasSetTextAction())
    private val mockSwitch get() = compose.onNode(isToggleable())

    @Test
    fun kaydetKeepsValuesAndGeriDropsEdits() {
        AndroidKeyStoreStandIn.install()
        val backend = StubBackend().start()
        try {
            compose.onNodeWithText("Ayarlar").performClick()
            field.assert(hasText(BuildConfig.DEFAULT_BACKEND_URL))
            mockSwitch.assertIsOn()
            field.performTextClearance()
            field.performTextInput(backend.baseUrl)
            mockSwitch.performClick()
            compose.onNodeWithText("Kaydet").performClick()
            compose.onNodeWithText(HOME_TITLE).assertExists()

            compose.onNodeWithText("Ayarlar").performClick()
            field.assert(hasText(backend.baseUrl))
            mockSwitch.assertIsOff()
            field.performTextInput("/other")
            mockSwitch.performClick()
            compose.onNodeWithText("Geri").performClick()
            compose.onNodeWithText(HOME_TITLE).assertExists()
            compose.onNodeWithText("Ayarlar").performClick()
            field.assert(hasText(backend.baseUrl))
            mockSwitch.assertIsOff()

            // A restart: a new container over the same preferences, its clients on the saved URL.
            val restarted = AppContainer(app)
            assertEquals(backend.baseUrl, restarted.settings.backendBaseUrl)
            assertFalse(restarted.settings.useMockNfc)
            val session = runBlocking { restarted.createSession() }
            assertNotNull(backend.session(session.sessionId))
        } finally {
            backend.stop()
        }
    }

    private companion object {
        const val HOME_TITLE = "Uzaktan kimlik doğrulama"
    }
}
