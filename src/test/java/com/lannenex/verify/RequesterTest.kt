package com.lannenex.verify

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lannenex.verify.data.nfc.MockIdentityCardReader
import com.lannenex.verify.domain.model.ReaderPhase
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import stubs.StubBackend

/** Jobs 3 and 6: device A's screen, with device B acting through the app's own reader code. */
@RunWith(RobolectricTestRunner::class)
class RequesterTest {
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun openRequester(): String {
        compose.onNodeWithText("Kimlik doğrulaması başlat").performClick()
        compose.awaitText("Kimlik doğrulama bekleniyor")
        return compose.shownPairingCode()
    }

    @Test
    fun followsTheReaderToSuccess() {
        val code = openRequester()
        val reader = backendRule.otherPhone()
        val claimed = runBlocking { reader.claimSession(code) }
        compose.awaitText("Okuyucu bağlandı")
        val detected = runBlocking { reader.updateReaderPhase(claimed, ReaderPhase.NFC_DETECTED) }
        compose.awaitText("Kimlik okunuyor")
        val result = runBlocking { reader.readIdentityCard.fromMock(detected.nonce) }
        val verifying = runBlocking { reader.updateReaderPhase(detected, ReaderPhase.VERIFYING) }
        compose.awaitText("Kimlik doğrulanıyor")
        runBlocking { reader.submitResult(verifying, result) }
        compose.awaitText("✓ Kimlik doğrulandı")
        compose.onNodeWithText(result.verificationReference).assertIsDisplayed()

        compose.onNodeWithText("Yeni doğrulama").performClick()
        compose.awaitText("Kimlik doğrulama bekleniyor")
        assertNotEquals(code, compose.shownPairingCode())
    }

    @Test
    fun showsAFailedRead() {
        val code = openRequester()
        val reader = backendRule.otherPhone()
        runBlocking {
            val claimed = reader.claimSession(code)
            val verifying = reader.updateReaderPhase(reader.updateReaderPhase(claimed, ReaderPhase.NFC_DETECTED), ReaderPhase.VERIFYING)
            reader.submitResult(verifying, MockIdentityCardReader(succeed = false).simulate(byteArrayOf(1)))
        }
        compose.awaitText("Kimlik doğrulama başarısız")
        compose.awaitText("Kimlik doğrulanamadı")
    }

    @Test
    fun cancelEndsTheSessionAndTekrarDeneStartsANewOne() {
        val code = openRequester()
        compose.onNodeWithText("İptal Et").performClick()
        compose.awaitText("Kimlik doğrulama iptal edildi.")
        val lookup = runCatching { runBlocking { backendRule.otherPhone().claimSession(code) } }
        assertEquals(404, (lookup.exceptionOrNull() as HttpException).code())

        compose.onNodeWithText("Tekrar dene").performClick()
        compose.awaitText("Kimlik doğrulama bekleniyor")
        assertNotEquals(code, compose.shownPairingCode())
    }

    @Test
    fun showsNetworkErrorWithBackendDown() {
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        app.container.settings.backendBaseUrl = "http://127.0.0.1:$closedPort"
        compose.onNodeWithText("Kimlik doğrulaması başlat").performClick()
        compose.awaitText("Bağlantı kesildi. Ağ durumunu kontrol edin.")
    }

    @Test
    fun showsExpiry() {
        val shortLived = StubBackend(ttlMillis = 1_000).start()
        try {
            app.container.settings.backendBaseUrl = shortLived.baseUrl
            compose.onNodeWithText("Kimlik doğrulaması başlat").performClick()
            compose.awaitText("Oturum süresi doldu.")
        } finally {
            shortLived.stop()
        }
    }
}
