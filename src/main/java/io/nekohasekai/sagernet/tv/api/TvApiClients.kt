package io.nekohasekai.sagernet.tv.api

object TvApiClients {
    fun create(): TvApiClient {
        // A placeholder base URL selects the mock client
        return if (TvApiConfig.baseUrl.contains("example.com")) {
            MockTvApiClient()
        } else {
            RealTvApiClient()
        }
    }
}
