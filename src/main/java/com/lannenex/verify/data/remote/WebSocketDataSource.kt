/*
 * Opens a WebSocket for one session and exposes its decoded events as a cold Flow. Each collection
 * builds the URL from the ws base, the device token and an optional owner token, then opens a new
 * socket. Listener callbacks feed the callbackFlow channel, and cancelling the collector closes
 * the socket with code 1000. reconnectDelay is a separate pause for callers that retry.
 */
package com.lannenex.verify.data.remote

import com.lannenex.verify.data.local.SecurePrefs
import com.lannenex.verify.data.remote.dto.SessionEventDto
import com.lannenex.verify.data.remote.dto.toDomain
import com.lannenex.verify.domain.model.SessionEvent
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Realtime stream of backend-authored [SessionEvent]s over a WebSocket.
 * Malformed frames are dropped; a socket failure closes the flow with its cause.
 */
class WebSocketDataSource(
    private val apiFactory: ApiFactory,
    private val securePrefs: SecurePrefs,
    private val json: Json = apiFactory.json(),
) {
    fun observe(sessionId: String, ownerToken: String?): Flow<SessionEvent> = callbackFlow {
        var socket: WebSocket? = null
        // Set in awaitClose before the socket is closed, so the later onClosed callback does not
        // close the channel a second time.
        var closed = false

        val listener = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching {
                    json.decodeFromString(SessionEventDto.serializer(), text).toDomain()
                }.onSuccess { trySend(it) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                close(t)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A close we requested ourselves needs no further action.
                if (!closed) close()
            }
        }

        val deviceToken = securePrefs.deviceToken ?: ""
        val url = buildString {
            append(apiFactory.wsBaseUrl())
            append("/ws/verification/")
            append(sessionId)
            append("?device_token=")
            append(deviceToken)
            if (!ownerToken.isNullOrBlank()) {
                append("&owner_token=")
                append(ownerToken)
            }
        }
        val request = Request.Builder().url(url).build()
        // The client comes from ApiFactory, so the handshake also carries the bearer Authorization
        // header when a device token is stored.
        socket = apiFactory.okHttpClient().newWebSocket(request, listener)

        awaitClose {
            closed = true
            socket?.close(1000, "done")
        }
    }

    /** Exponential backoff: 2^min(attempt, 5) seconds, capped at 20 s. */
    suspend fun reconnectDelay(attempt: Int) {
        // For attempt 3, 1 shl 3 is 8, giving 8000 ms; attempt 5 gives 32000 ms, which is cut to
        // 20000 ms, as is any higher attempt.
        val millis = ((1 shl attempt.coerceAtMost(5)) * 1000L).coerceAtMost(20_000L)
        delay(millis)
    }
}
