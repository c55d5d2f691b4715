/*
 * Error with a user-facing message and an HTTP status code, zero when unset.
 */
package com.elvedex.app.data.api

class ApiException(message: String, val statusCode: Int = 0) : Exception(message)
