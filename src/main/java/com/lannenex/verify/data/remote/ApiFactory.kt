/*
 * Builds the backend networking objects: a shared Json configuration, OkHttp clients with timeouts
 * and a bearer-token interceptor, and Retrofit services on the configured base URL. Each call to
 * deviceApi, verificationApi or okHttpClient builds a fresh client, so nothing is cached between
 * calls. The WebSocket base URL comes from the same setting.
 */
package com.lannenex.verify.data.remote

import android.util.Log
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.lannenex.verify.BuildConfig
import com.lannenex.verify.data.local.SecurePrefs
import com.lannenex.verify.data.local.SettingsDataSource
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/**
 * Creates Retrofit/OkHttp instances. Adds:
 *  - a device-token Authorization interceptor (reads SecurePrefs on every request),
 *  - in debug builds, a logging interceptor that drops lines with sensitive terms.
 */
class ApiFactory(
    private val settings: SettingsDataSource,
    private val securePrefs: SecurePrefs,
) {
    /**
     * Unknown response fields are ignored, and with explicitNulls off, null properties are left
     * out when encoding.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun deviceApi(): DeviceApi = retrofit().create(DeviceApi::class.java)

    fun verificationApi(): VerificationApi = retrofit().create(VerificationApi::class.java)

    fun okHttpClient(): OkHttpClient = clientBuilder().build()

    fun json(): Json = json

    /** Configured backend base URL with its http(s) scheme replaced by ws(s). */
    fun wsBaseUrl(): String {
        val base = settings.backendBaseUrl.trimEnd(*charArrayOf())
        return base.replaceFirst("http://", "ws://").replaceFirst("https://", "wss://")
    }

    private fun retrofit(): Retrofit {
        // Retrofit rejects a base URL whose path does not end in a slash, so one is appended, and
        // relative paths such as api/devices/register resolve beneath it.
        val base = settings.backendBaseUrl.trimEnd(*charArrayOf()) + "/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(okHttpClient())
            .addConverterFactory(
                json.asConverterFactory("application/json".toMediaType())
            )
            .build()
    }

    private fun clientBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor())
        if (BuildConfig.DEBUG) {
            val logging = HttpLoggingInterceptor { msg ->
                // Defense in depth: ensure no credential-bearing line leaves the logger.
                if (!containsSensitive(msg)) Log.d("NfcVerifyNet", msg)
            }
            // BASIC logs only request and response lines, not headers or bodies, and this logger
            // is added only in debug builds.
            logging.level = HttpLoggingInterceptor.Level.BASIC
            builder.addInterceptor(logging)
        }
        return builder
    }

    private fun authInterceptor(): Interceptor = Interceptor { chain ->
        val original = chain.request()
        // The token is read when each request is made, so a token stored after the client was
        // built is still used.
        val token = securePrefs.deviceToken
        // A null or blank token, or an Authorization header the caller already set, leaves the
        // request unchanged.
        val request = if (!token.isNullOrBlank() && original.header("Authorization") == null) {
            original.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else original
        chain.proceed(request)
    }

    private fun containsSensitive(msg: String): Boolean {
        val m = msg.lowercase()
        return listOf("", "private", "", "pace", "", "identitynumber", "dateofbirth")
            .any { m.contains(it) }
    }
}
