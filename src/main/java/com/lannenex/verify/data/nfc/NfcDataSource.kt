/*
 * Joins the NFC hardware reader, the verification service and the mock reader behind one data
 * source. startReader pushes each discovered tag into the tags flow. Collectors then pass a tag
 * and a session nonce to verifyTag, and verifyMock runs the hardware-free path only when
 * mockAllowed is set.
 */
package com.lannenex.verify.data.nfc

import android.app.Activity
import android.nfc.Tag
import com.lannenex.verify.domain.model.IdentityVerificationResult
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class NfcDataSource(
    private val nfcReader: NfcReader,
    private val verificationService: IdentityVerificationService,
    private val mockReader: MockIdentityCardReader,
    private val mockAllowed: Boolean,
) {

    /**
     * One extra buffer slot with DROP_OLDEST means tryEmit from the reader callback never fails.
     * If a collector lags, only the newest tag waits, and with no collector a tag is lost.
     */
    private val _tags = MutableSharedFlow<Tag>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val tags: SharedFlow<Tag> = _tags

    fun isHardwareReady(): Boolean = nfcReader.isAvailable() && nfcReader.isEnabled()

    fun startReader(activity: Activity) {
        nfcReader.start(activity) { tag: Tag ->
            _tags.tryEmit(tag)
        }
    }

    fun stopReader(activity: Activity) {
        nfcReader.stop(activity)
    }

    suspend fun verifyTag(tag: Tag, sessionNonce: ByteArray): IdentityVerificationResult =
        verificationService.verify(tag, sessionNonce)

    suspend fun verifyMock(sessionNonce: ByteArray): IdentityVerificationResult {
        if (!mockAllowed) {
            throw IllegalStateException("Mock NFC is disabled in this build")
        }
        return mockReader.simulate(sessionNonce)
    }
}
