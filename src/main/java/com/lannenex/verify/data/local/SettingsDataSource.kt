package com.lannenex.verify.data.local

import android.content.Context
import com.lannenex.verify.BuildConfig

/**
 * User settings kept in SharedPreferences; BuildConfig gives the defaults until a value is saved.
 */
class SettingsDataSource(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var backendBaseUrl: String
        get() = prefs.getString(KEY_BACKEND_URL, null) ?: BuildConfig.DEFAULT_BACKEND_URL
        set(value) = prefs.edit().putString(KEY_BACKEND_URL, value).apply()

    /** Mock NFC is honoured only where the build allows it; elsewhere it reads as off. */
    var useMockNfc: Boolean
        get() = BuildConfig.ALLOW_MOCK_NFC && prefs.getBoolean(KEY_USE_MOCK_NFC, BuildConfig.USE_MOCK_NFC)
        set(value) = prefs.edit().putBoolean(KEY_USE_MOCK_NFC, value).apply()

    private companion object {
        const val KEY_BACKEND_URL = "backend_base_url"
        const val KEY_USE_MOCK_NFC = "use_mock_nfc"
    }
}
