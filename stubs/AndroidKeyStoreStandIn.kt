/*
 * Stand-in for the Android Keystore, which Robolectric (standing for Android here) lacks: a JCA
 * provider named "AndroidKeyStore" holding EC key pairs by alias in memory. The keys are real JDK
 * EC keys made from the KeyGenParameterSpec the app passes. Tests and the README's start command
 * install it before the app starts; the app's own code doesn't know it.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

object AndroidKeyStoreStandIn {
    private val entries = ConcurrentHashMap<String, Pair<KeyPair, Certificate>>()

    /** Registers the provider once per JVM. */
    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(ProviderImpl())
    }

    class ProviderImpl : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
        init {
            put("KeyStore.AndroidKeyStore", KeyStoreSpiImpl::class.java.name)
            put("KeyPairGenerator.EC", EcKeyPairGeneratorSpi::class.java.name)
        }
    }

    /** Carries the public key, as the Keystore's self-signed certificate does. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * This gives only the public key's encoding, not the encoding of a full X.509 certificate.
         */
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * This accepts any key without checking anything, unlike a real certificate's verify,
         * which throws on a wrong signature.
         */
        override fun verify(key: PublicKey?) {}
        override fun verify(key: PublicKey?, sigProvider: String?) {}
        override fun toString() = "KeyCertificate($key)"
        override fun getPublicKey(): PublicKey = key
    }

    class EcKeyPairGeneratorSpi : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            val curve = (s.algorithmParameterSpec as? ECGenParameterSpec)?.name ?: "secp256r1"
            // These are plain JDK keys that use only the spec's alias and curve. The private key
            // gives its encoded bytes, unlike an Android Keystore key, which gives null.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()
            entries[s.keystoreAlias] = pair to KeyCertificate(pair.public)
            return pair
        }
    }

    class KeyStoreSpiImpl : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.let { arrayOf(it.second) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.second
        /**
         * This gives the time of the call, not the time the entry was made, as the Keystore does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.second == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
