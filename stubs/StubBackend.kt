/*
 * Stand-in for the verification backend, which is not in this repo. One small server on
 * 127.0.0.1, REST and WebSocket on the same port, state in memory, JSON as the app's DTOs spell
 * it. It checks device tokens, session tokens, pairing codes and the device signatures (with the
 * public key sent at registration), moves sessions by the app's SessionStateMachine, sends each
 * change to the session's WebSocket as a SessionEventDto and expires sessions after a TTL.
 *
 * Start: mvn -q test-compile exec:java@stub-backend -Dstub.port=8080 -Dstub.ttl=600
 * (port, 0 = a free one; session time-to-live in seconds). It prints its base URL.
 */
package stubs

import com.lannenex.verify.data.remote.dto.ClaimSessionRequestDto
import com.lannenex.verify.data.remote.dto.DeviceRegisterRequestDto
import com.lannenex.verify.data.remote.dto.DeviceRegisterResponseDto
import com.lannenex.verify.data.remote.dto.LookupSessionRequestDto
import com.lannenex.verify.data.remote.dto.LookupSessionResponseDto
import com.lannenex.verify.data.remote.dto.SessionEventDto
import com.lannenex.verify.data.remote.dto.SessionResponseDto
import com.lannenex.verify.data.remote.dto.SubmitResultRequestDto
import com.lannenex.verify.data.remote.dto.UpdateStateRequestDto
import com.lannenex.verify.data.remote.dto.VerificationClaimsDto
import com.lannenex.verify.domain.model.ReaderPhase
import com.lannenex.verify.domain.model.SessionStateMachine
import com.lannenex.verify.domain.model.SessionStatus
import java.net.InetAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class StubBackend(private val ttlMillis: Long = 600_000L) : Dispatcher() {
    private class Device(val id: String, val publicKey: PublicKey)

    private class Session(val id: String, val owner: Device, val ownerToken: String, val pairingCode: String, val expiresAt: Instant) {
        val nonce = hex(16)
        val challenge = hex(16)
        var status = SessionStatus.WAITING_FOR_READER
        var phase: ReaderPhase? = null
        var reader: Device? = null
        var readerToken: String? = null
        var verified: Boolean? = null
        var claims: VerificationClaimsDto? = null
        var reference: String? = null
        var failureCode: String? = null
        val sockets = mutableListOf<WebSocket>()
    }

    private class Failure(val code: Int, message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val devices = ConcurrentHashMap<String, Device>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val expiry = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-expiry").apply { isDaemon = true } }
    private val server = MockWebServer()

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): StubBackend = apply {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun stop() {
        expiry.shutdownNow()
        server.close()
    }

    /** The session as its owner sees it, for a test to read back. */
    fun session(id: String): SessionResponseDto? = synchronized(this) { sessions[id]?.dto(forOwner = true) }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        try {
            route(request)
        } catch (failure: Failure) {
            respond(failure.code, """{"error":"${failure.message}"}""")
        } catch (error: Exception) {
            respond(400, """{"error":"bad request"}""")
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath.trim('/').split('/')
        val body = request.body?.utf8().orEmpty()
        if (path.size == 3 && path[0] == "ws" && path[1] == "verification") return watch(request, path[2])
        if (request.method == "POST" && path == listOf("api", "devices", "register")) {
            return ok(register(json.decodeFromString<DeviceRegisterRequestDto>(body)))
        }
        val device = request.headers["Authorization"]?.removePrefix("Bearer ")?.let { devices[it] }
            ?: throw Failure(401, "device token required")
        if (path.take(3) != listOf("api", "verification", "sessions")) throw Failure(404, "not found")
        val rest = path.drop(3)
        if (request.method == "POST" && rest.isEmpty()) return ok(create(device).dto(forOwner = true))
        if (request.method == "POST" && rest == listOf("lookup")) return ok(lookup(json.decodeFromString<LookupSessionRequestDto>(body)))
        val session = rest.firstOrNull()?.let { sessions[it] } ?: throw Failure(404, "no such session")
        val owner = request.headers["X-Session-Owner-Token"] == session.ownerToken
        val reader = session.readerToken != null && request.headers["X-Session-Reader-Token"] == session.readerToken
        val action = rest.getOrNull(1).takeIf { request.method == "POST" && rest.size == 2 }
        when {
            action == "claim" -> claim(session, device, json.decodeFromString<ClaimSessionRequestDto>(body))
            !owner && !reader -> throw Failure(403, "session token required")
            request.method == "GET" && rest.size == 1 -> Unit
            action == "cancel" -> checkMove(session, SessionStatus.CANCELLED).also { move(session, SessionStatus.CANCELLED) }
            action != "state" && action != "result" -> throw Failure(404, "not found")
            !reader -> throw Failure(403, "reader token required")
            action == "state" -> updateState(session, ReaderPhase.valueOf(json.decodeFromString<UpdateStateRequestDto>(body).phase))
            else -> submit(session, json.decodeFromString<SubmitResultRequestDto>(body))
        }
        return ok(session.dto(forOwner = owner))
    }

    private fun register(body: DeviceRegisterRequestDto): DeviceRegisterResponseDto {
        val der = Base64.getMimeDecoder().decode(body.publicKeyPem.replace(Regex("-----[A-Z ]+-----"), ""))
        val device = Device(UUID.randomUUID().toString(), KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)))
        val token = hex(24)
        devices[token] = device
        return DeviceRegisterResponseDto(device.id, token, Instant.now().toString())
    }

    private fun create(owner: Device): Session {
        val code = (1..6).joinToString("") { CODE_CHARS[random.nextInt(CODE_CHARS.length)].toString() }
        val session = Session(UUID.randomUUID().toString(), owner, hex(24), code, Instant.now().plusMillis(ttlMillis))
        sessions[session.id] = session
        expiry.schedule({ synchronized(this) { if (!SessionStateMachine.isTerminal(session.status)) move(session, SessionStatus.EXPIRED) } }, ttlMillis, TimeUnit.MILLISECONDS)
        return session
    }

    private fun lookup(body: LookupSessionRequestDto): LookupSessionResponseDto {
        val session = sessions.values.firstOrNull { it.pairingCode == body.pairingCode && it.status == SessionStatus.WAITING_FOR_READER }
            ?: throw Failure(404, "no open session for this code")
        return LookupSessionResponseDto(session.id, session.status.name, session.challenge, session.expiresAt.toString())
    }

    private fun claim(session: Session, device: Device, body: ClaimSessionRequestDto) {
        if (body.pairingCode != session.pairingCode) throw Failure(403, "wrong pairing code")
        if (!verifies(device.publicKey, "${session.id}:${session.challenge}:claim", body.signedChallenge)) {
            throw Failure(403, "bad claim signature")
        }
        checkMove(session, SessionStatus.READER_CONNECTED)
        session.reader = device
        session.readerToken = hex(24)
        session.phase = ReaderPhase.READER_CONNECTED
        move(session, SessionStatus.READER_CONNECTED)
    }

    private fun updateState(session: Session, phase: ReaderPhase) {
        val target = when (phase) {
            ReaderPhase.READER_CONNECTED, ReaderPhase.WAITING_FOR_NFC -> SessionStatus.READER_CONNECTED
            ReaderPhase.NFC_DETECTED, ReaderPhase.READING_CARD, ReaderPhase.AUTHENTICATING -> SessionStatus.NFC_READING
            ReaderPhase.VERIFYING -> SessionStatus.VERIFYING
        }
        // A phase that keeps the status only changes the phase.
        if (target != session.status) checkMove(session, target)
        session.phase = phase
        move(session, target)
    }

    private fun submit(session: Session, body: SubmitResultRequestDto) {
        val claims = body.evidence.claims
        val flags = listOf(claims.chipAuthenticated, claims.documentAuthentic, claims.signatureValid)
            .joinToString("|") { if (it) "1" else "0" }
        val claimsHash = MessageDigest.getInstance("SHA-256").digest(flags.toByteArray()).joinToString("") { "%02x".format(it) }
        val payload = "${session.id}:${body.nonce}:${body.challenge}:${if (body.verified) "1" else "0"}:$claimsHash"
        val genuine = body.nonce == session.nonce && body.challenge == session.challenge &&
            verifies(session.reader!!.publicKey, payload, body.deviceSignature)
        val verified = genuine && body.verified
        val target = if (verified) SessionStatus.VERIFIED else SessionStatus.FAILED
        checkMove(session, target)
        session.verified = verified
        session.claims = VerificationClaimsDto(claims.chipAuthenticated, claims.documentAuthentic, claims.signatureValid)
        if (verified) {
            session.reference = body.verificationReference ?: "ref_${hex(6)}"
        } else {
            session.failureCode = if (genuine) "AUTHENTICATION_FAILED" else "EVIDENCE_REJECTED"
        }
        move(session, target)
    }

    private fun checkMove(session: Session, target: SessionStatus) {
        if (!SessionStateMachine.canTransition(session.status, target)) throw Failure(409, "${session.status} cannot move to $target")
    }

    /** Sets the status and tells the session's watchers. */
    private fun move(session: Session, target: SessionStatus) {
        session.status = target
        val event = when (target) {
            SessionStatus.VERIFIED, SessionStatus.FAILED -> SessionEventDto(
                "VERIFICATION_COMPLETED", session.id, target.name, verified = session.verified,
                verificationReference = session.reference, failureCode = session.failureCode,
            )
            SessionStatus.CANCELLED -> SessionEventDto("SESSION_CANCELLED", session.id, target.name)
            SessionStatus.EXPIRED -> SessionEventDto("SESSION_EXPIRED", session.id, target.name)
            else -> statusEvent(session)
        }
        val text = json.encodeToString(event)
        session.sockets.forEach { it.send(text) }
    }

    private fun statusEvent(session: Session) = SessionEventDto("STATUS_CHANGED", session.id, session.status.name, session.phase?.name)

    /** The owner's WebSocket; on opening it gets the current status, so no change is missed. */
    private fun watch(request: RecordedRequest, id: String): MockResponse {
        val session = sessions[id] ?: throw Failure(404, "no such session")
        if (request.url.queryParameter("device_token")?.let { devices[it] } == null) throw Failure(401, "device token required")
        if (request.url.queryParameter("owner_token") != session.ownerToken) throw Failure(403, "owner token required")
        return MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StubBackend) {
                session.sockets += webSocket
                webSocket.send(json.encodeToString(statusEvent(session)))
                Unit
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

            private fun forget(webSocket: WebSocket) = synchronized(this@StubBackend) { session.sockets -= webSocket; Unit }
        }).build()
    }

    private fun Session.dto(forOwner: Boolean) = SessionResponseDto(
        sessionId = id,
        status = status.name,
        pairingCode = pairingCode.takeIf { forOwner },
        expiresAt = expiresAt.toString(),
        nonce = nonce,
        challenge = challenge,
        ownerToken = ownerToken.takeIf { forOwner },
        readerToken = readerToken.takeIf { !forOwner },
        wsPath = "/ws/verification/$id",
        verificationReference = reference,
        verified = verified,
        verification = claims,
        failureCode = failureCode,
        readerConnected = readerToken != null,
    )

    private fun verifies(key: PublicKey, payload: String, signature: String): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(payload.toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    }.getOrDefault(false)

    private inline fun <reified T> ok(body: T): MockResponse = respond(200, json.encodeToString(body))

    private fun respond(code: Int, body: String) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body).build()

    private companion object {
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom()

        fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val ttlSeconds = args.getOrNull(1)?.toLong() ?: 600
    val backend = StubBackend(ttlSeconds * 1000).start(port)
    println("Stub backend at ${backend.baseUrl}")
    CountDownLatch(1).await()
}
