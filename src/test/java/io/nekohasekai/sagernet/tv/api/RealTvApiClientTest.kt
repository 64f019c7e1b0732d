package io.nekohasekai.sagernet.tv.api

import io.nekohasekai.sagernet.tv.StandInTest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RealTvApiClientTest : StandInTest() {
    /**
     * The client is built once, yet later calls follow a changed tv.api.baseUrl, so it reads the
     * property per call.
     */
    private val client = RealTvApiClient()

    /**
     * Casts to Success, so an Error result fails the test with a ClassCastException.
     */
    private fun <T> TvApiResult<T>.value() = (this as TvApiResult.Success).value

    @Test
    fun loginSessionIsPendingUntilItsQrUrlIsOpenedThenAuthorizedWithToken() = runBlocking {
        val session = client.createTvLoginSession().value()
        assertTrue(session.qrUrl.startsWith(backend.baseUrl))
        assertEquals(TvLoginSessionStatus(TvLoginSessionStatus.Status.Pending), client.getTvLoginSessionStatus(session.code).value())

        open(session.qrUrl)
        val status = client.getTvLoginSessionStatus(session.code).value()
        assertEquals(TvLoginSessionStatus.Status.Authorized, status.status)
        assertTrue(client.getDeviceMe(status.deviceToken!!) is TvApiResult.Success)
    }

    @Test
    fun failuresMapToTheirErrorKinds() = runBlocking {
        fun kind(result: TvApiResult<*>) = (result as TvApiResult.Error).kind
        assertEquals(TvApiErrorKind.Unauthorized, kind(client.getDeviceMe("unknown-token")))
        val unpaid = signIn(paid = false)
        assertEquals(TvApiErrorKind.SubscriptionExpired, kind(client.getDeviceConfig(unpaid)))
        val overLimit = signIn(paid = false).also { backend.markOverDeviceLimit(it) }
        assertEquals(TvApiErrorKind.DeviceLimitExceeded, kind(client.getDeviceConfig(overLimit)))
        val banned = signIn(paid = false).also { backend.markBanned(it) }
        assertEquals(TvApiErrorKind.Banned, kind(client.getDeviceConfig(banned)))

        // The server answers the enqueued responses in order: first a 503, then a 200 whose body
        // is not JSON.
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(503).setBody("{}"))
        server.enqueue(MockResponse().setBody("not json"))
        System.setProperty("tv.api.baseUrl", server.url("/").toString())
        assertEquals(TvApiErrorKind.Server, kind(client.getDeviceMe("token")))
        // A body that can't be parsed maps to Network, not Server.
        assertEquals(TvApiErrorKind.Network, kind(client.getDeviceMe("token")))
        server.shutdown()
    }

    @Test
    fun clientsPickTheMockForThePlaceholderAndTheRealClientForABackend() {
        // This holds while tv.api.baseUrl is set, as the other tests here have it.
        assertTrue(TvApiClients.create() is RealTvApiClient)
        System.clearProperty("tv.api.baseUrl")
        assertTrue(TvApiClients.create() is MockTvApiClient)
    }
}
