/*
 * Carries an HTTP status and the server's error code as a throwable failure.
 */
package com.bradevel.android

class ApiError(
    val status: Int,
    val code: String,
) : Exception()
