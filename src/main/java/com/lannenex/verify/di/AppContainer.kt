/*
 * Builds the app's object graph from a Context. Settings and secure preferences feed an
 * ApiFactory, and the repositories reach the factory through lambdas. Both repositories share one
 * ResultSigner backed by AndroidDeviceKeyStore. Use cases wrap those repositories and the NFC data
 * source, and callers get them as public properties. Property initializers run from top to bottom,
 * so each dependency must be declared before anything that uses it.
 */
package com.lannenex.verify.di

import android.content.Context
import android.nfc.NfcAdapter

import com.lannenex.verify.data.DeviceRepositoryImpl
import com.lannenex.verify.data.VerificationRepositoryImpl
import com.lannenex.verify.data.device.AndroidDeviceKeyStore
import com.lannenex.verify.data.local.SecurePrefs
import com.lannenex.verify.data.local.SettingsDataSource
import com.lannenex.verify.data.nfc.IdentityVerificationService
import com.lannenex.verify.data.nfc.MockIdentityCardReader
import com.lannenex.verify.data.nfc.NfcDataSource
import com.lannenex.verify.data.nfc.NfcProtocol
import com.lannenex.verify.data.nfc.NfcReader
import com.lannenex.verify.data.nfc.TurkishIdCardReader
import com.lannenex.verify.data.remote.ApiFactory
import com.lannenex.verify.data.remote.WebSocketDataSource
import com.lannenex.verify.data.security.ResultSigner
import com.lannenex.verify.domain.usecase.CancelSessionUseCase
import com.lannenex.verify.domain.usecase.ClaimSessionUseCase
import com.lannenex.verify.domain.usecase.CreateSessionUseCase
import com.lannenex.verify.domain.usecase.EnsureDeviceRegisteredUseCase
import com.lannenex.verify.domain.usecase.ObserveSessionUseCase
import com.lannenex.verify.domain.usecase.ReadIdentityCardUseCase
import com.lannenex.verify.domain.usecase.RefreshSessionUseCase
import com.lannenex.verify.domain.usecase.SubmitVerificationResultUseCase
import com.lannenex.verify.domain.usecase.UpdateReaderPhaseUseCase

/** Composition root — explicit Kotlin-object DI, no framework. */
class AppContainer(context: Context) {

    // Data sources
    val settings = SettingsDataSource(context)
    val securePrefs = SecurePrefs(context)
    /**
     * This one instance is handed to both repositories and is also public, so every signature made
     * through this container uses the same device signer.
     */
    val signer: ResultSigner = ResultSigner(AndroidDeviceKeyStore())

    /**
     * This is kept private, so code outside the container reaches the network only through
     * repositories and use cases.
     */
    private val apiFactory = ApiFactory(settings, securePrefs)

    // Repositories
    private val deviceRepository = DeviceRepositoryImpl(
        apiProvider = { apiFactory.deviceApi() },
        securePrefs = securePrefs,
        signer = signer,
    )
    /**
     * As with deviceRepository, the API comes from a lambda, so apiFactory is called when the
     * repository invokes that lambda rather than while the container is built. The WebSocket
     * source is given the same factory and secure prefs.
     */
    private val verificationRepository = VerificationRepositoryImpl(
        apiProvider = { apiFactory.verificationApi() },
        webSocket = WebSocketDataSource(apiFactory, securePrefs),
        signer = signer,
    )

    // NFC
    private val nfcReader = NfcReader { NfcAdapter.getDefaultAdapter(context) }
    private val mockReader = MockIdentityCardReader()
    /**
     * mockAllowed is passed as a fixed true, and the mock reader is supplied next to the real
     * chain. That chain is an IdentityVerificationService over an NfcProtocol whose reader list
     * holds only a TurkishIdCardReader. nfcReader fetches the NFC adapter lazily through its
     * lambda.
     */
    val nfc = NfcDataSource(
        nfcReader = nfcReader,
        verificationService = IdentityVerificationService(NfcProtocol(listOf(TurkishIdCardReader()))),
        mockReader = mockReader,
        mockAllowed = true,
    )

    // Use cases
    val ensureDeviceRegistered = EnsureDeviceRegisteredUseCase(deviceRepository)
    /**
     * createSession and claimSession are the only use cases given both the device and the
     * verification repository.
     */
    val createSession = CreateSessionUseCase(deviceRepository, verificationRepository)
    val observeSession = ObserveSessionUseCase(verificationRepository)
    val refreshSession = RefreshSessionUseCase(verificationRepository)
    val claimSession = ClaimSessionUseCase(deviceRepository, verificationRepository)
    val updateReaderPhase = UpdateReaderPhaseUseCase(verificationRepository)
    val submitResult = SubmitVerificationResultUseCase(verificationRepository)
    val cancelSession = CancelSessionUseCase(verificationRepository)
    /**
     * readIdentityCard is the only use case built without a repository; it works from the NFC data
     * source and settings instead.
     */
    val readIdentityCard = ReadIdentityCardUseCase(nfc, settings)
}
