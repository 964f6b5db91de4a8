package app.network

/**
 * The outcome of a request: the decoded answer, or the error that kept it from arriving or
 * decoding.
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val value: T) : ApiResult<T>()

    data class Failure(val error: Throwable) : ApiResult<Nothing>()
}
