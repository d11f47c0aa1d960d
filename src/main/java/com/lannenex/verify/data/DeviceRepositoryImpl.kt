/*
 * Registers this installation with the server by sending its installation id, the signer's public
 * key as PEM and the device model, then stores the returned device id and token in SecurePrefs.
 */
package com.lannenex.verify.data

import android.os.Build
import com.lannenex.verify.data.local.SecurePrefs
import com.lannenex.verify.data.remote.DeviceApi
import com.lannenex.verify.data.remote.dto.DeviceRegisterRequestDto
import com.lannenex.verify.data.security.ResultSigner
import com.lannenex.verify.domain.repository.DeviceRepository

class DeviceRepositoryImpl(
    private val apiProvider: () -> DeviceApi,
    private val securePrefs: SecurePrefs,
    private val signer: ResultSigner
) : DeviceRepository {
    /**
     * Invokes the provider on every access, so each call uses whichever DeviceApi it returns at
     * that moment.
     */
    private val api get() = apiProvider()
    @Volatile private var registered = false

    override suspend fun ensureRegistered() {
        // The flag starts false in every new instance, so the first call in each process registers
        // again even when a token is already stored.
        if (registered && !securePrefs.deviceToken.isNullOrBlank()) return
        val response = api.register(
            DeviceRegisterRequestDto(
                securePrefs.installationId,
                signer.publicKeyPem(),
                Build.MODEL
            )
        )
        securePrefs.deviceId = response.deviceId
        securePrefs.deviceToken = response.deviceToken
        // Set only after both values are saved; if register throws, the flag stays false and the
        // next call retries.
        registered = true
    }

    override fun deviceId(): String? = securePrefs.deviceId
}
