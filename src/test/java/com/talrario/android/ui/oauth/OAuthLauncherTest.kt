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

@RunWith(RobolectricTestRunner::class)
class OAuthLauncherTest {
    private val launcher = OAuthLauncher(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
    private val results = mutableListOf<OAuthLauncher.OAuthResult>()

    private fun handle(uri: String): Boolean {
        val job = CoroutineScope(Dispatchers.Unconfined).launch { launcher.result.collect { results += it } }
        val handled = launcher.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        job.cancel()
        return handled
    }

    @Test
    fun callbackWithTokensIsSuccess() {
        assertTrue(handle("talrario://oauth/callback?access_token=a1&refresh_token=r1&expires_in=60"))
        assertEquals(listOf(OAuthLauncher.OAuthResult.Success("a1", "r1", 60)), results)
    }

    @Test
    fun callbackWithoutTokenIsError() {
        assertTrue(handle("talrario://oauth/callback?error=denied"))
        assertEquals(listOf(OAuthLauncher.OAuthResult.Error("denied")), results)
    }

    @Test
    fun foreignIntentIsIgnored() {
        assertFalse(handle("https://app.example/spa/"))
        assertFalse(launcher.handleIntent(null))
        assertTrue(results.isEmpty())
    }
}
