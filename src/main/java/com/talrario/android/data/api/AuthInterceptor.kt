/*
 * Attaches the stored JWT to outgoing OkHttp requests. TokenStore is read on every request, so a
 * refreshed or cleared token takes effect on the next call.
 */
package com.talrario.android.data.api

import com.talrario.android.data.local.TokenStore
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds "Authorization: Bearer <access token>" to API requests while a valid access token is
 * stored. A request that already carries an Authorization header is left as it is.
 */
@Singleton
class AuthInterceptor @Inject constructor(
    private val tokenStore: TokenStore
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = tokenStore.getAccessToken()
        // An expired token reads as null here, so the request goes out without a bearer header. A
        // header already on the request takes precedence over the stored token.
        if (token == null || request.header("Authorization") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(
            request.newBuilder().header("Authorization", "Bearer $token").build()
        )
    }
}
