// Stand-in for the TV backend, a server that can't be had here; it stands for its sign-in and
// billing side as well. It serves on 127.0.0.1 the routes that RealTvApiClient calls and keeps
// its state in memory. It grants no trial: a device is unpaid until a test's own call marks it
// paid, and no HTTP route pays.
package tvbackend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class TvBackendStandIn(
    /** How long a login or payment session lasts. */
    private val sessionLifetime: Duration = Duration.ofMinutes(10),
    private val servers: List<Server> = listOf(
        Server("de", "DE", "Berlin", "de.vpn.test", 64),
        Server("nl", "NL", "Amsterdam", "nl.vpn.test", 31),
        Server("fi", "FI", null, "fi.vpn.test", 82),
    ),
) : Closeable {

    class Server(val id: String, val country: String, val city: String?, val host: String, val pingMs: Int)

    private class LoginSession(val expiresAt: Instant) {
        var deviceToken: String? = null
        var cancelled = false
    }

    private class Device {
        val userId: String = UUID.randomUUID().toString()
        var paidUntil: Instant? = null
        var server: Server? = null
        var banned = false
        var overDeviceLimit = false
        val events = mutableListOf<String>()
    }

    private class Reply(val code: Int, val body: String, val type: String = "application/json")

    private val random = SecureRandom()
    private val loginSessions = ConcurrentHashMap<String, LoginSession>()
    private val paymentSessions = ConcurrentHashMap<String, Instant>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { exchange -> exchange.use { reply(it, synchronized(this) { route(it) }) } }
        http.start()
    }

    override fun close() = http.stop(0)

    // The calls below are a test's own, for what only the backend's operators can do.

    fun markPaid(deviceToken: String, until: Instant) {
        devices.getValue(deviceToken).paidUntil = until
    }

    fun markBanned(deviceToken: String) {
        devices.getValue(deviceToken).banned = true
    }

    fun markOverDeviceLimit(deviceToken: String) {
        devices.getValue(deviceToken).overDeviceLimit = true
    }

    /** The user declines the sign-in on the phone. */
    fun cancelLogin(code: String) {
        loginSessions.getValue(code).cancelled = true
    }

    /** "connect" and "disconnect", in the order the device sent them. */
    fun events(deviceToken: String): List<String> = devices.getValue(deviceToken).events.toList()

    fun serverOf(deviceToken: String): String? = devices.getValue(deviceToken).server?.id

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val parts = path.trim('/').split('/')
        val request = "${exchange.requestMethod} $path"
        when {
            request == "POST /api/tv/login-session" -> {
                val code = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
                val session = LoginSession(Instant.now().plus(sessionLifetime))
                loginSessions[code] = session
                return json(JSONObject().put("code", code).put("qrUrl", "$baseUrl/tv-login/$code").put("expiresAt", session.expiresAt.toString()))
            }
            request.startsWith("GET /api/tv/login-session/") && parts.size == 5 && parts[4] == "status" -> {
                val session = loginSessions[parts[3]] ?: return error(404, "not_found")
                val status = when {
                    session.cancelled -> "cancelled"
                    session.deviceToken != null -> "authorized"
                    Instant.now().isAfter(session.expiresAt) -> "expired"
                    else -> "pending"
                }
                return json(JSONObject().put("status", status).put("deviceToken", session.deviceToken ?: JSONObject.NULL))
            }
            // The page that the login QR opens on a phone: it signs the TV in.
            request.startsWith("GET /tv-login/") -> {
                val session = loginSessions[parts[1]]
                if (session == null || session.cancelled || Instant.now().isAfter(session.expiresAt)) {
                    return page(410, "This code is no longer valid.")
                }
                if (session.deviceToken == null) {
                    session.deviceToken = UUID.randomUUID().toString().also { devices[it] = Device() }
                }
                return page(200, "Your TV is signed in.")
            }
            // The page that the payment QR opens: it takes no payment.
            request.startsWith("GET /pay/") ->
                return if (paymentSessions.containsKey(parts[1])) page(200, "Payment is not available here.")
                else page(404, "Unknown payment.")
        }

        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = devices[token] ?: return error(401, "unauthorized")
        return when (request) {
            "GET /api/device/me" -> json(
                JSONObject()
                    .put("subscriptionUntil", device.paidUntil?.toString() ?: JSONObject.NULL)
                    .put("trialActive", false)
                    .put("isBanned", device.banned)
                    .put("deviceLimitExceeded", device.overDeviceLimit)
                    .put("currentServer", device.server?.toJson() ?: JSONObject.NULL)
            )
            "GET /api/device/servers" -> Reply(200, JSONArray(servers.map { it.toJson() }).toString())
            "POST /api/device/change-server" -> {
                val body = JSONObject(exchange.requestBody.reader().readText().ifBlank { "{}" })
                val server = if (body.optString("mode") == "best") best()
                else servers.find { it.id == body.optString("serverId") } ?: return error(404, "unknown_server")
                device.server = server
                json(server.toJson())
            }
            "GET /api/device/config" -> when {
                device.banned -> error(403, "banned")
                device.overDeviceLimit -> error(403, "device_limit_exceeded")
                device.paidUntil?.isAfter(Instant.now()) != true -> error(402, "subscription_expired")
                else -> {
                    val server = device.server ?: best()
                    val link = "vless://${device.userId}@${server.host}:443?encryption=none&security=tls" +
                        "&type=tcp&sni=${server.host}#${server.country}"
                    json(JSONObject().put("profileId", device.userId).put("server", server.toJson()).put("vlessUri", link))
                }
            }
            "POST /api/device/connect-event" -> json(JSONObject()).also { device.events += "connect" }
            "POST /api/device/disconnect-event" -> json(JSONObject()).also { device.events += "disconnect" }
            "POST /api/device/payment-session" -> {
                val id = UUID.randomUUID().toString()
                val expiresAt = Instant.now().plus(sessionLifetime)
                paymentSessions[id] = expiresAt
                json(JSONObject().put("qrUrl", "$baseUrl/pay/$id").put("expiresAt", expiresAt.toString()))
            }
            else -> error(404, "not_found")
        }
    }

    private fun best() = servers.minBy { it.pingMs }

    private fun Server.toJson() = JSONObject()
        .put("id", id)
        .put("country", country)
        .put("city", city ?: JSONObject.NULL)
        .put("pingMs", pingMs)
        .put("recommended", this == best())

    private fun json(body: JSONObject) = Reply(200, body.toString())

    private fun error(code: Int, error: String) = Reply(code, JSONObject().put("error", error).toString())

    private fun page(code: Int, text: String) = Reply(code, "<html><body><p>$text</p></body></html>", "text/html")

    private fun reply(exchange: HttpExchange, reply: Reply) {
        val bytes = reply.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "${reply.type}; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
