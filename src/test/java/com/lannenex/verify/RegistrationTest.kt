package com.lannenex.verify

import com.lannenex.verify.data.VerificationRepositoryImpl
import com.lannenex.verify.data.device.DeviceSigner
import com.lannenex.verify.data.remote.ApiFactory
import com.lannenex.verify.data.remote.WebSocketDataSource
import com.lannenex.verify.data.security.ResultSigner
import com.lannenex.verify.domain.model.SessionStatus
import java.security.KeyPairGenerator
import java.security.Signature
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** Device registration and the device key, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @get:Rule
    val backendRule = BackendRule()

    private val container get() = app.container

    @Test
    fun registersOnceThenCallsWithTheToken() = runBlocking {
        container.ensureDeviceRegistered()
        val token = container.securePrefs.deviceToken
        assertNotNull(container.securePrefs.deviceId)
        assertNotNull(token)
        // The stand-in hands out a new token on every registration.
        container.ensureDeviceRegistered()
        assertEquals(token, container.securePrefs.deviceToken)
        assertEquals(SessionStatus.WAITING_FOR_READER, container.createSession().status)
    }

    @Test
    fun claimCountsOnlyWithTheRegisteredKey() = runBlocking {
        val code = backendRule.otherPhone().createSession().pairingCode!!
        container.ensureDeviceRegistered()
        val otherKey = object : DeviceSigner {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            override fun sign(data: ByteArray): ByteArray =
                Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(data); sign() }
            override fun publicKeyPem(): String = error("never registered")
        }
        val api = ApiFactory(container.settings, container.securePrefs)
        val forged = VerificationRepositoryImpl({ api.verificationApi() }, WebSocketDataSource(api, container.securePrefs), ResultSigner(otherKey))
        assertEquals(403, (runCatching { forged.claim(code) }.exceptionOrNull() as HttpException).code())

        val claimed = container.claimSession(code)
        assertEquals(SessionStatus.READER_CONNECTED, claimed.status)
        assertNotNull(claimed.readerToken)
    }
}
