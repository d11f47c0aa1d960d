package com.lannenex.verify.data.local

import android.content.Context
import java.util.UUID

/**
 * Device identity kept in app-private SharedPreferences: the installation id (made once, then
 * kept) and the id and token that registration returns.
 */
class SecurePrefs(context: Context) {
    private val prefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)

    val installationId: String
        @Synchronized get() = prefs.getString(KEY_INSTALLATION_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_INSTALLATION_ID, it).apply() }

    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE_ID, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_ID, value).apply()

    var deviceToken: String?
        get() = prefs.getString(KEY_DEVICE_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_TOKEN, value).apply()

    private companion object {
        const val KEY_INSTALLATION_ID = "installation_id"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DEVICE_TOKEN = "device_token"
    }
}
