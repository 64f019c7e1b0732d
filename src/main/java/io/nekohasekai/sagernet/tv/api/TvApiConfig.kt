package io.nekohasekai.sagernet.tv.api

object TvApiConfig {
    /**
     * TvApiClients.create() checks this value for "example.com" to pick the mock or real client.
     * The system property tv.api.baseUrl points the app at another backend.
     */
    val baseUrl: String get() = System.getProperty("tv.api.baseUrl") ?: "https://tv-service.example.com"
}
