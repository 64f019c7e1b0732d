package io.nekohasekai.sagernet.tv.api

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tvbackend.TvBackendStandIn

class RealTvApiClientTest {
    private val backend = TvBackendStandIn()
    private val client = RealTvApiClient()

    init {
        System.setProperty("tv.api.baseUrl", backend.baseUrl)
    }

    @After
    fun stopBackend() {
        backend.close()
        System.clearProperty("tv.api.baseUrl")
    }

    private fun <T> TvApiResult<T>.value() = (this as TvApiResult.Success).value

    private fun signIn(): String = runBlocking {
        val session = client.createTvLoginSession().value()
        OkHttpClient().newCall(Request.Builder().url(session.qrUrl).build()).execute().close()
        client.getTvLoginSessionStatus(session.code).value().deviceToken!!
    }

    @Test
    fun loginSessionIsPendingUntilItsQrUrlIsOpenedThenAuthorizedWithToken() = runBlocking {
        val session = client.createTvLoginSession().value()
        assertTrue(session.qrUrl.startsWith(backend.baseUrl))
        assertEquals(TvLoginSessionStatus(TvLoginSessionStatus.Status.Pending), client.getTvLoginSessionStatus(session.code).value())

        OkHttpClient().newCall(Request.Builder().url(session.qrUrl).build()).execute().close()
        val status = client.getTvLoginSessionStatus(session.code).value()
        assertEquals(TvLoginSessionStatus.Status.Authorized, status.status)
        assertTrue(client.getDeviceMe(status.deviceToken!!) is TvApiResult.Success)
    }

    @Test
    fun failuresMapToTheirErrorKinds() = runBlocking {
        fun kind(result: TvApiResult<*>) = (result as TvApiResult.Error).kind
        assertEquals(TvApiErrorKind.Unauthorized, kind(client.getDeviceMe("unknown-token")))
        val unpaid = signIn()
        assertEquals(TvApiErrorKind.SubscriptionExpired, kind(client.getDeviceConfig(unpaid)))
        val overLimit = signIn().also { backend.markOverDeviceLimit(it) }
        assertEquals(TvApiErrorKind.DeviceLimitExceeded, kind(client.getDeviceConfig(overLimit)))
        val banned = signIn().also { backend.markBanned(it) }
        assertEquals(TvApiErrorKind.Banned, kind(client.getDeviceConfig(banned)))

        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(503).setBody("{}"))
        server.enqueue(MockResponse().setBody("not json"))
        System.setProperty("tv.api.baseUrl", server.url("/").toString())
        assertEquals(TvApiErrorKind.Server, kind(client.getDeviceMe("token")))
        assertEquals(TvApiErrorKind.Network, kind(client.getDeviceMe("token")))
        server.shutdown()
    }

    @Test
    fun clientsPickTheMockForThePlaceholderAndTheRealClientForABackend() {
        assertTrue(TvApiClients.create() is RealTvApiClient)
        System.clearProperty("tv.api.baseUrl")
        assertTrue(TvApiClients.create() is MockTvApiClient)
    }
}
