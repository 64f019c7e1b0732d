/*
 * Wraps a call outcome; Error extends TvApiResult<Nothing>, which the covariant T lets stand in
 * for any result type.
 */
package io.nekohasekai.sagernet.tv.api

sealed class TvApiResult<out T> {
    data class Success<T>(val value: T) : TvApiResult<T>()
    data class Error(
        val kind: TvApiErrorKind,
        val message: String? = null
    ) : TvApiResult<Nothing>()
}
