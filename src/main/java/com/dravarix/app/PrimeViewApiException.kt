package com.dravarix.app

/**
 * A failed backend call; code is the HTTP status when the server answered at all.
 */
class PrimeViewApiException(
    message: String,
    val code: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
