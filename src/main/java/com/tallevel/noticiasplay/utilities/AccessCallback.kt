/*
 * Adapts an OkHttp callback to a suspended coroutine that waits for a Boolean. Each call resumes
 * it once: a network failure, a non-2xx status or a missing header gives false.
 */
package com.tallevel.noticiasplay.utilities

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// Resumes with true only when the response carries the header "Acceso: true"
class AccessCallback(private val completion: Continuation<Boolean>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        completion.resume(false)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            response.headers["Acceso"]?.let {
                // The header value is compared ignoring case, so "TRUE" also grants access.
                completion.resume(it.equals("true", true))
            }?:completion.resume(false)
        }
        else
            completion.resume(false)
    }
}
