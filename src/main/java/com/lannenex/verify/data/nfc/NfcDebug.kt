/*
 * Sends NFC progress events to the Android debug log in debug builds only.
 */
package com.lannenex.verify.data.nfc

import android.util.Log
import com.lannenex.verify.BuildConfig

object NfcDebug {

    fun log(event: String) {
        if (!BuildConfig.DEBUG) return
        runCatching { Log.d("NfcVerify", event) }
    }
}
