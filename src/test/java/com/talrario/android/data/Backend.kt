/*
 * Shared helpers for the data tests: Graph builds the real API client and database from the app's
 * Hilt module functions, and the free functions reset FileProvider's cache, pump the main looper
 * and sign in against BackendStandIn. Graph's init block comes before its properties, so trust is
 * installed and the FileProvider roots are cleared before the HTTP client and database are built.
 */
package com.talrario.android.data

import android.content.Context
import android.os.Looper
import com.talrario.android.data.api.AuthInterceptor
import com.talrario.android.data.api.RetryInterceptor
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.local.TalrarioDatabase
import com.talrario.android.data.local.TokenStore
import com.talrario.android.di.DatabaseModule
import com.talrario.android.di.NetworkModule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

/**
 * The app's data graph wired through its own Hilt modules (NetworkModule, DatabaseModule), as
 * the SingletonComponent wires it, built once this JVM trusts the backend stand-in.
 */
class Graph(val context: Context = RuntimeEnvironment.getApplication()) {
    init {
        BackendStandIn.installTrust()
        freshFileProviderRoots()
    }
    /**
     * Every client built here shares this store, so tokens saved by signIn are what
     * AuthInterceptor attaches to later calls.
     */
    val tokenStore = TokenStore(context)
    val api: TalrarioApi = NetworkModule.provideTalrarioApi(
        NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient(AuthInterceptor(tokenStore), RetryInterceptor()))
    )
    val db: TalrarioDatabase = DatabaseModule.provideDatabase(context)
}

/** FileProvider keeps each authority's roots in a static map; every Robolectric test has its own files dir. */
fun freshFileProviderRoots() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Runs the main looper until [done] holds (at most [timeoutMs]). */
fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
    // The deadline is checked only after an idle pass, so even with a timeout of 0 the looper runs
    // once before the check fails, and a condition already true returns at once.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // The short pause lets work on other threads move on between looper passes.
        Thread.sleep(20)
    }
}

/** Signs in at the sign-in stand-in (OAuth start) and saves the tokens its callback carries. */
fun signIn(tokenStore: TokenStore, expiresIn: Long? = null): android.net.Uri {
    val conn = java.net.URL("https://service.example/api/v1/auth/oauth/google?redirect_uri=talrario://oauth/callback")
        .openConnection() as java.net.HttpURLConnection
    // Redirects are not followed, so the callback URL comes from the redirect's Location header
    // and is never itself fetched.
    conn.instanceFollowRedirects = false
    // Reading the header is what sends the request.
    val callback = android.net.Uri.parse(conn.getHeaderField("Location"))
    conn.disconnect()
    // Each query parameter is required, and a missing one throws through the non-null assertion.
    tokenStore.saveTokens(
        callback.getQueryParameter("access_token")!!, callback.getQueryParameter("refresh_token")!!,
        expiresIn ?: callback.getQueryParameter("expires_in")!!.toLong()
    )
    return callback
}
