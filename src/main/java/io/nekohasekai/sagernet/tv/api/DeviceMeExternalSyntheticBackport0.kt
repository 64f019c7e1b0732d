package io.nekohasekai.sagernet.tv.api
