package io.nekohasekai.sagernet.tv.api

object TvApiConfig {
    /**
     * TvApiClients.create() checks this value for "example.com" to pick the mock or real client.
     */
    val baseUrl: String = "https://tv-service.example"
}
