package com.lannenex.verify

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1; also the app's start: `mvn -B test -Dtest=StartTest` launches MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Order 0 runs before the compose rule, so Settings already point at the stub when
     * MainActivity starts.
     */
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun openFromHome(button: String, expected: String) {
        compose.onNodeWithText(button).performClick()
        compose.awaitText(expected)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.awaitText("Uzaktan kimlik doğrulama")
    }

    @Test
    fun homeOpensEachScreen() {
        assertSame(app, compose.activity.application)
        openFromHome("Kimlik doğrulaması başlat", "Kimlik doğrulama bekleniyor")
        openFromHome("Kimlik kartını okut", "Oturumu üstlen")
        openFromHome("Ayarlar", "Backend URL")
    }
}
