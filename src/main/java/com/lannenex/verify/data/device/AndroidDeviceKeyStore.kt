package com.lannenex.verify.data.device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * EC P-256 device key kept in the Android Keystore under one alias. The key is made on first use
 * and kept; signatures are SHA256withECDSA.
 */
class AndroidDeviceKeyStore : DeviceSigner {

    override fun sign(data: ByteArray): ByteArray = Signature.getInstance(SIGNATURE_ALGORITHM).run {
        initSign(keyStore().getKey(ALIAS, null) as PrivateKey)
        update(data)
        sign()
    }

    /** The public key as X.509 (SubjectPublicKeyInfo) PEM. */
    override fun publicKeyPem(): String {
        val encoded = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(publicKey().encoded)
        return "-----BEGIN PUBLIC KEY-----\n$encoded\n-----END PUBLIC KEY-----\n"
    }

    private fun publicKey(): PublicKey = keyStore().getCertificate(ALIAS).publicKey

    @Synchronized
    private fun keyStore(): KeyStore {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).run {
                initialize(
                    KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build(),
                )
                generateKeyPair()
            }
        }
        return store
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val ALIAS = "device_signing_key"
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    }
}
