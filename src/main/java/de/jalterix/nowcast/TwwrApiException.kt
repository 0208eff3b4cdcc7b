/*
 * Carries an API failure's HTTP status, error code and retry hints; the defaults describe a
 * transport error with HTTP status 0.
 */
package de.jalterix.nowcast

class TwwrApiException(
    message: String,
    val httpStatus: Int = 0,
    cause: Throwable? = null,
    val errorCode: String = "TRANSPORT_ERROR",
    val retryable: Boolean? = null,
    val retryAfterSeconds: Long = 0L,
    val ambiguousWrite: Boolean = false,
    val authGeneration: Long = -1L,
    val authInstallationId: String = "",
) : Exception(message, cause)
