/*
 * Sealed result state: Success may hold null data, Error wraps a throwable with an optional
 * message, and Loading carries nothing.
 */
package com.fenmelio.appconsent.ui.model

sealed class Response<out T : Any> {
    data class Success<out T: Any>(val data: T?) : Response<T>()
    data class Error<out T: Any>(val error: Throwable, val message: String = "") : Response<T>()
    class Loading<out T: Any> : Response<T>()
}
