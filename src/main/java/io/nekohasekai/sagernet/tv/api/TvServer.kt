/*
 * Describes a selectable server; city and pingMs may be null.
 */
package io.nekohasekai.sagernet.tv.api

data class TvServer(
    val id: String,
    val country: String,
    val city: String? = null,
    val pingMs: Int? = null,
    val recommended: Boolean = false
)
