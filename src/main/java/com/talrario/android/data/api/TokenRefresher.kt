/*
 * Renews the sign-in session. It reads the refresh token from TokenStore, posts it to
 * auth/refresh, and on success stores the returned pair so that AuthInterceptor uses the new
 * access token.
 */
package com.talrario.android.data.api

import android.util.Log
import com.talrario.android.data.local.TokenStore
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Exchanges the stored refresh token for a new token pair at the sign-in service.
 */
@Singleton
class TokenRefresher @Inject constructor(
    private val api: TalrarioApi,
    private val tokenStore: TokenStore
) {
    companion object {
        private const val TAG = "TokenRefresher"
    }

    /**
     * Returns the new access token after saving the new pair, or null when there is no refresh
     * token or the server refuses it. Network errors are thrown to the caller.
     */
    suspend fun refreshAccessToken(): String? {
        // With no refresh token there is no network call at all.
        val refreshToken = tokenStore.getRefreshToken() ?: return null
        val response = api.refreshToken(RefreshTokenRequest(refreshToken))
        val tokens = response.data
        // success=true with null data also counts as a refusal. The stored tokens are left
        // unchanged.
        if (!response.success || tokens == null) {
            Log.w(TAG, "Refresh refused: ${response.error}")
            return null
        }
        // The new refresh token replaces the old one. An empty one ends up stored as absent.
        tokenStore.saveTokens(tokens.accessToken, tokens.refreshToken, tokens.expiresIn)
        return tokens.accessToken
    }
}
