package id.pelrelor.app

/**
 * Carries the HTTP status and the API's optional error `code` alongside the message.
 */
class ApiException(val status: Int, message: String, val code: String? = null) : Exception(message)
