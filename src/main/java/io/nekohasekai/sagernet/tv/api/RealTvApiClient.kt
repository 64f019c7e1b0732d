/*
 * Calls a TV device backend over HTTP and turns its JSON replies into typed results. Each public
 * method calls request or requestArray, which builds the call with buildRequest and runs it on the
 * IO dispatcher with one shared OkHttpClient. On a non-2xx status, errorKind picks a
 * TvApiErrorKind from the status code and the body's "error" field. On success, a private
 * JSONObject extension maps the parsed body to a model, and any error result is passed through
 * unchanged.
 */
package io.nekohasekai.sagernet.tv.api

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class RealTvApiClient : TvApiClient {

    /**
     * A single client is reused for every call, so all requests share OkHttp's connection pool.
     */
    private val client = OkHttpClient()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The empty JSONObject is sent as "{}", so this POST still has a JSON body.
     */
    override suspend fun createTvLoginSession(): TvApiResult<TvLoginSession> =
        when (val result = request("POST", "/api/tv/login-session", body = JSONObject())) {
            is TvApiResult.Success -> TvApiResult.Success(result.value.toLoginSession())
            is TvApiResult.Error -> result
        }

    override suspend fun getTvLoginSessionStatus(code: String): TvApiResult<TvLoginSessionStatus> =
        when (val result = request("GET", "/api/tv/login-session/$code/status")) {
            is TvApiResult.Success -> TvApiResult.Success(result.value.toLoginStatus())
            is TvApiResult.Error -> result
        }

    override suspend fun getDeviceMe(deviceToken: String): TvApiResult<DeviceMe> =
        when (val result = request("GET", "/api/device/me", deviceToken)) {
            is TvApiResult.Success -> TvApiResult.Success(result.value.toDeviceMe())
            is TvApiResult.Error -> result
        }

    override suspend fun getDeviceConfig(deviceToken: String): TvApiResult<DeviceConfig> =
        when (val result = request("GET", "/api/device/config", deviceToken)) {
            is TvApiResult.Success -> TvApiResult.Success(result.value.toDeviceConfig())
            is TvApiResult.Error -> result
        }

    /**
     * Items are read by index with getJSONObject, so each array element must be a JSON object or
     * parsing throws.
     */
    override suspend fun getAvailableServers(deviceToken: String): TvApiResult<List<TvServer>> =
        when (val result = requestArray("GET", "/api/device/servers", deviceToken)) {
            is TvApiResult.Success -> TvApiResult.Success(
                List(result.value.length()) { i -> result.value.getJSONObject(i).toTvServer() }
            )
            is TvApiResult.Error -> result
        }

    override suspend fun changeServer(deviceToken: String, serverId: String): TvApiResult<TvServer> {
        // "auto" asks the server to pick the best server itself
        val body = if (serverId == "auto") JSONObject().put("mode", "best")
        else JSONObject().put("serverId", serverId)
        return when (val result = request("POST", "/api/device/change-server", deviceToken, body)) {
            is TvApiResult.Success -> TvApiResult.Success(result.value.toTvServer())
            is TvApiResult.Error -> result
        }
    }

    override suspend fun sendConnectEvent(deviceToken: String): TvApiResult<Unit> =
        unitRequest("/api/device/connect-event", deviceToken)

    override suspend fun sendDisconnectEvent(deviceToken: String): TvApiResult<Unit> =
        unitRequest("/api/device/disconnect-event", deviceToken)

    override suspend fun createPaymentSession(deviceToken: String): TvApiResult<PaymentSession> =
        when (val result = request("POST", "/api/device/payment-session", deviceToken, JSONObject())) {
            is TvApiResult.Success -> TvApiResult.Success(result.value.toPaymentSession())
            is TvApiResult.Error -> result
        }

    /**
     * Used for POST endpoints whose reply body does not matter; any 2xx reply becomes
     * Success(Unit).
     */
    private suspend fun unitRequest(path: String, deviceToken: String): TvApiResult<Unit> =
        when (val result = request("POST", path, deviceToken, JSONObject())) {
            is TvApiResult.Success -> TvApiResult.Success(Unit)
            is TvApiResult.Error -> result
        }

    private suspend fun request(
        method: String,
        path: String,
        deviceToken: String? = null,
        body: JSONObject? = null
    ): TvApiResult<JSONObject> = withContext(Dispatchers.IO) {
        // Inside this block, I/O failures and JSON parse errors all become Network errors, so a
        // 2xx reply with a non-JSON body also reports Network.
        runCatching {
            client.newCall(buildRequest(method, path, deviceToken, body)).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // The labeled return leaves only the runCatching lambda; use still closes the
                // response before the error result is returned.
                if (!response.isSuccessful) return@runCatching errorResult(response.code, text)

                // A blank 2xx body, such as from a 204 reply, becomes an empty object so callers
                // still get Success.
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                TvApiResult.Success(json)
            }
        }.getOrElse {
            TvApiResult.Error(TvApiErrorKind.Network)
        }
    }

    private suspend fun requestArray(
        method: String,
        path: String,
        deviceToken: String? = null
    ): TvApiResult<JSONArray> = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(buildRequest(method, path, deviceToken, null)).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) return@runCatching arrayErrorResult(response.code, text)
                // Unlike request, a blank body is not special-cased here: JSONArray("") throws,
                // and the reply becomes a Network error.
                TvApiResult.Success(JSONArray(text))
            }
        }.getOrElse {
            TvApiResult.Error(TvApiErrorKind.Network)
        }
    }

    private fun buildRequest(
        method: String,
        path: String,
        deviceToken: String?,
        body: JSONObject?
    ): Request {
        // A null body gives a null request body, which fits GET; every POST caller in this class
        // passes a JSONObject, because OkHttp requires a body for POST.
        val requestBody = body?.toString()?.toRequestBody(jsonMediaType)

        return Request.Builder()
            .url(TvApiConfig.baseUrl.trimEnd('/') + path)
            .apply {
                if (deviceToken != null) header("Authorization", "Bearer $deviceToken")
                if (method == "GET") get() else method(method, requestBody)
            }
            .build()
    }

    private fun errorResult(code: Int, text: String): TvApiResult.Error =
        TvApiResult.Error(errorKind(code, text))

    private fun arrayErrorResult(code: Int, text: String): TvApiResult<JSONArray> =
        TvApiResult.Error(errorKind(code, text))

    private fun errorKind(code: Int, text: String): TvApiErrorKind {
        // If the body is not JSON, the error string falls back to "" and only the status code
        // decides the kind.
        val error = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
        // The order of checks matters: 401 wins over any error string, and the error strings win
        // over the 5xx check. For example, a 500 reply with "banned" maps to Banned, while a 403
        // reply with an unrecognised error maps to Unknown.
        return when {
            code == 401 -> TvApiErrorKind.Unauthorized
            error == "subscription_expired" -> TvApiErrorKind.SubscriptionExpired
            error == "device_limit_exceeded" -> TvApiErrorKind.DeviceLimitExceeded
            error == "banned" -> TvApiErrorKind.Banned
            code >= 500 -> TvApiErrorKind.Server
            else -> TvApiErrorKind.Unknown
        }
    }

    private fun JSONObject.toLoginSession() = TvLoginSession(
        code = getString("code"),
        qrUrl = getString("qrUrl"),
        expiresAt = Instant.parse(getString("expiresAt"))
    )

    private fun JSONObject.toLoginStatus() = TvLoginSessionStatus(
        status = when (optString("status")) {
            "authorized" -> TvLoginSessionStatus.Status.Authorized
            "expired" -> TvLoginSessionStatus.Status.Expired
            "cancelled" -> TvLoginSessionStatus.Status.Cancelled
            else -> TvLoginSessionStatus.Status.Pending
        },
        deviceToken = optString("deviceToken").takeIf { it.isNotBlank() && it != "null" },
        subscriptionUntil = optString("subscriptionUntil")
            .takeIf { it.isNotBlank() && it != "null" }
            ?.let(Instant::parse),
        trialActivated = optBoolean("trialActivated")
    )

    private fun JSONObject.toDeviceMe() = DeviceMe(
        subscriptionUntil = optString("subscriptionUntil")
            .takeIf { it.isNotBlank() && it != "null" }
            ?.let(Instant::parse),
        trialActive = optBoolean("trialActive"),
        isBanned = optBoolean("isBanned"),
        deviceLimitExceeded = optBoolean("deviceLimitExceeded"),
        currentServer = optJSONObject("currentServer")?.toTvServer()
    )

    /**
     * Unlike toDeviceMe, these fields are required: getString and getJSONObject throw if they are
     * absent.
     */
    private fun JSONObject.toDeviceConfig() = DeviceConfig(
        profileId = getString("profileId"),
        server = getJSONObject("server").toTvServer(),
        vlessUri = getString("vlessUri")
    )

    private fun JSONObject.toPaymentSession() = PaymentSession(
        qrUrl = getString("qrUrl"),
        expiresAt = Instant.parse(getString("expiresAt"))
    )

    private fun JSONObject.toTvServer() = TvServer(
        id = getString("id"),
        country = getString("country"),
        city = optString("city").takeIf { it.isNotBlank() && it != "null" },
        pingMs = if (isNull("pingMs")) null else optInt("pingMs"),
        recommended = optBoolean("recommended")
    )
}
