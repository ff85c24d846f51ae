package app.net

import app.response.CloudFunctionResponse

/**
 * Pairs a cloud function response with its cause; both stay private.
 */
class ResponseException(private val response: CloudFunctionResponse, private val cause: Throwable)
