package com.lannenex.verify.data.device

/** Signs with the device's own key; the backend checks with the public key sent at registration. */
interface DeviceSigner {
    fun sign(data: ByteArray): ByteArray

    fun publicKeyPem(): String
}
