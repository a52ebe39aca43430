/*
 * Wraps each OkHttp call in a bounded retry loop and blocks the calling thread between attempts.
 */
package com.talrario.android.data.api

import android.util.Log
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries a request that failed with an I/O error or an HTTP 5xx answer, up to [MAX_RETRIES]
 * more times, waiting [BACKOFF_MS] × attempt between tries. Other answers are returned at once.
 */
@Singleton
class RetryInterceptor @Inject constructor() : Interceptor {
    companion object {
        private const val TAG = "RetryInterceptor"
        const val MAX_RETRIES = 2
        const val BACKOFF_MS = 300L
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var attempt = 0
        while (true) {
            try {
                val response = chain.proceed(request)
                // Example with MAX_RETRIES 2 and repeated 503 answers: tries run at attempt 0, 1
                // and 2, with waits of 300 ms and 600 ms between them. The third 503 is returned
                // to the caller.
                if (response.code < 500 || attempt >= MAX_RETRIES) return response
                // A failed response must be closed before the request is sent again, or its
                // connection is not released.
                response.close()
                Log.w(TAG, "${request.url.encodedPath}: HTTP ${response.code}, retry ${attempt + 1}")
            } catch (e: IOException) {
                // On the last attempt the IOException propagates unchanged.
                if (attempt >= MAX_RETRIES) throw e
                Log.w(TAG, "${request.url.encodedPath}: ${e.message}, retry ${attempt + 1}")
            }
            attempt++
            Thread.sleep(BACKOFF_MS * attempt)
        }
    }
}
