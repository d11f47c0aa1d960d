package com.lannenex.verify

import android.content.ContextWrapper
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lannenex.verify.di.AppContainer
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.StubBackend

val app: NfcVerifyApp get() = ApplicationProvider.getApplicationContext()

/**
 * Installs the AndroidKeyStore stand-in, starts the backend stand-in on a free port and points the
 * app's Settings at it, before the activity starts (give it a lower order than the compose rule).
 */
class BackendRule(private val ttlMillis: Long = 600_000L) : ExternalResource() {
    lateinit var backend: StubBackend

    override fun before() {
        AndroidKeyStoreStandIn.install()
        backend = StubBackend(ttlMillis).start()
        app.container.settings.backendBaseUrl = backend.baseUrl
    }

    override fun after() = backend.stop()

    /** A second phone: its own container and preferences in this process, on the same backend. */
    fun otherPhone(): AppContainer = AppContainer(object : ContextWrapper(app) {
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("other_$name", mode)
    }).apply { settings.backendBaseUrl = backend.baseUrl }
}

/** A tag that offers IsoDep, as an identity card does. */
fun isoDepTag(): Tag = Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)

/** Lets the main looper's clock run, so the app's own delays pass, while work on other threads ends. */
fun idleMain(millis: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 10_000) = waitUntil(timeoutMillis) {
    idleMain()
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

fun awaitTrue(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        idleMain()
        Thread.sleep(10)
    }
}

/** The pairing code as the requester screen shows it. */
fun ComposeTestRule.shownPairingCode(): String {
    val code = Regex("[A-Z0-9]{6}")
    val matcher = SemanticsMatcher("pairing code") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { code.matches(it.text) } == true
    }
    awaitTrue { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(matcher).fetchSemanticsNodes().first().config[SemanticsProperties.Text].first().text
}

/** Home → "Kimlik kartını okut": types the code and claims the session. */
fun ComposeTestRule.claimOnScreen(code: String) {
    onNodeWithText("Kimlik kartını okut").performClick()
    onNode(hasSetTextAction()).performTextInput(code)
    onNodeWithText("Oturumu üstlen").performClick()
}
