/*
 * Persists the OAuth token pair in private SharedPreferences. At save it turns the server's
 * lifetime in seconds into an absolute expiry time, and it checks that time on every read, so
 * callers see an expired access token as absent.
 */
package com.talrario.android.data.local

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps the sign-in tokens (JWT access token, refresh token and the access token's expiry) in the
 * private prefs file "auth_tokens".
 */
@Singleton
class TokenStore @Inject constructor(
    @ApplicationContext context: Context
) {
    companion object {
        private const val PREFS = "auth_tokens"
        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_EXPIRES_AT = "expires_at"
    }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stores a new token pair; expiresIn is the access token's lifetime in seconds. */
    fun saveTokens(accessToken: String, refreshToken: String, expiresIn: Long) {
        // Example: expiresIn 3600 stores now + 3,600,000 ms. An empty refresh token is written as
        // null, which removes the key, so getRefreshToken then returns null.
        prefs.edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken.ifEmpty { null })
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + expiresIn * 1000)
            .apply()
    }

    /** The access token while it has not expired, else null. */
    fun getAccessToken(): String? {
        val token = prefs.getString(KEY_ACCESS, null) ?: return null
        // With no stored expiry the default 0 is always in the past, so the token counts as
        // expired.
        return if (System.currentTimeMillis() < prefs.getLong(KEY_EXPIRES_AT, 0)) token else null
    }

    /**
     * Not tied to the expiry, so a refresh is still possible after the access token has lapsed.
     */
    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH, null)

    /** True while a usable (unexpired) access token is stored. */
    fun hasTokens(): Boolean = getAccessToken() != null

    /**
     * Removes both tokens and the expiry together, which leaves the app signed out.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
