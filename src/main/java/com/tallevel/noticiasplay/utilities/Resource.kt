/*
 * Sealed wrapper carrying optional data and an optional message for success, error and loading
 * states.
 */
package com.tallevel.noticiasplay.utilities

sealed class Resource<T>(val data: T? = null, val message: String? = null) {
    class Success<T>(data: T): Resource<T>(data)
    class Error<T>(message: String, data: T? = null): Resource<T>(data, message)
    class Loading<T>(data: T? = null): Resource<T>(data)
}
