/*
 * Drives OAuthLauncher under Robolectric. launch() starts an activity whose URL carries a state,
 * and handleIntent() turns a callback URI into an OAuthResult on the result flow. Each test reads
 * that state from the started intent and feeds a callback back. It then checks what the flow
 * emitted. A callback yields a result only when it carries the state of the sign-in in progress,
 * and one sign-in yields at most one result.
 */
package com.talrario.android.ui.oauth

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OAuthLauncherTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val launcher = OAuthLauncher(activity)
    private val results = mutableListOf<OAuthLauncher.OAuthResult>()

    private fun handle(uri: String): Boolean {
        // Dispatchers.Unconfined starts the collector at once on this thread. It is therefore
        // subscribed before handleIntent runs, and anything emitted lands in results before the
        // job is cancelled.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { launcher.result.collect { results += it } }
        val handled = launcher.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        job.cancel()
        return handled
    }

    /** Starts a sign-in; the state its start URL carries. */
    private fun signInState(): String {
        launcher.launch("google")
        // The launch is recorded as a started activity. The state query parameter on its data URI
        // is what a matching callback must echo back.
        return shadowOf(activity).nextStartedActivity.data!!.getQueryParameter("state")!!
    }

    @Test
    fun callbackWithTokensIsSuccess() {
        val callback = "talrario://oauth/callback?access_token=a1&refresh_token=r1&expires_in=60&state=${signInState()}"
        assertTrue(handle(callback))
        assertEquals(listOf(OAuthLauncher.OAuthResult.Success("a1", "r1", 60)), results)
        // That sign-in is over: the same callback again signs nobody in.
        assertTrue(handle(callback))
        // The second call still returns true, yet nothing new is emitted.
        assertEquals(1, results.size)
    }

    @Test
    fun callbackWithoutTokenIsError() {
        assertTrue(handle("talrario://oauth/callback?error=denied&state=${signInState()}"))
        assertEquals(listOf(OAuthLauncher.OAuthResult.Error("denied")), results)
    }

    @Test
    fun foreignIntentIsIgnored() {
        assertFalse(handle("https://app.example/spa/"))
        // A null intent is not claimed.
        assertFalse(launcher.handleIntent(null))
        // Tokens with no sign-in in progress, or with another sign-in's state, are no sign-in.
        assertTrue(handle("talrario://oauth/callback?access_token=a1&refresh_token=r1"))
        signInState()
        assertTrue(handle("talrario://oauth/callback?access_token=a1&refresh_token=r1&state=other"))
        assertTrue(results.isEmpty())
    }
}
