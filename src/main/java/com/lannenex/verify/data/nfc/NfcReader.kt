/*
 * Drives the platform NFC reader mode for one activity: start registers a callback that forwards
 * each discovered tag, stop turns reader mode off, and a flag records which of the two ran last.
 */
package com.lannenex.verify.data.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle

class NfcReader(
    private val adapterProvider: () -> NfcAdapter?
) {
    /**
     * Volatile so a write from one thread is seen by reads on other threads.
     */
    @Volatile
    private var isActive = false

    fun isAvailable(): Boolean = adapterProvider() != null

    fun isEnabled(): Boolean = adapterProvider()?.isEnabled == true

    fun isActive(): Boolean = isActive

    fun start(activity: Activity, onTag: (Tag) -> Unit) {
        // Throws when the device has no adapter; callers can check isAvailable first.
        val adapter = adapterProvider() ?: throw IllegalStateException("NFC adapter missing")
        val callback = NfcAdapter.ReaderCallback { tag ->
            onTag(tag)
        }
        val options = Bundle().apply {
            // The presence-check delay is given in milliseconds.
            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
        }
        adapter.enableReaderMode(activity, callback, READER_FLAGS, options)
        isActive = true
        NfcDebug.log("NFC reader mode enabled")
    }

    fun stop(activity: Activity) {
        // Any failure while disabling is swallowed, so the flag is still cleared and the log line
        // still written.
        runCatching {
            adapterProvider()?.disableReaderMode(activity)
        }
        isActive = false
        NfcDebug.log("NFC reader mode disabled")
    }

    companion object {
        /**
         * Polls only NFC-A and NFC-B tags and skips NDEF probing, leaving raw tag access to the
         * readers.
         */
        const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or
            NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
    }
}
