/*
 * Runs AppUpdateManager against BackendStandIn: the update check, the APK download with its
 * SHA-256 check, and the hand-off to the package installer. The manager's state is read after each
 * step. The expected digest is computed from the APK file in stubs/backend, so it must agree with
 * the digest the backend advertises.
 */
package com.talrario.android.util

import android.content.Intent
import com.talrario.android.data.Graph
import com.talrario.android.data.waitFor
import com.talrario.android.util.AppUpdateManager.UpdateState
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val graph = Graph()
    private val manager = AppUpdateManager(graph.context, graph.api)
    private val apk = File("stubs/backend/talrario-0.9.813-iran.apk")
    private fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
    /**
     * Blocks through waitFor until the download ends in ReadyToInstall or Error, the two outcomes
     * these tests look for.
     */
    private fun settle() = waitFor { manager.state.value.let { it is UpdateState.ReadyToInstall || it is UpdateState.Error } }

    @Test
    fun newerVersionIsDownloadedCheckedAndHandedToTheInstaller() = BackendStandIn.start().use {
        runBlocking { manager.checkForUpdate() }
        val available = manager.state.value as UpdateState.Available
        assertEquals("0.9.813-iran", available.version)
        assertEquals(sha256(apk), available.sha256)

        manager.downloadAndInstall(available.downloadUrl, available.version, available.sha256)
        settle()
        assertEquals(UpdateState.ReadyToInstall, manager.state.value)
        val file = File(graph.context.getExternalFilesDir("Download"), "talrario-0.9.813-iran.apk")
        assertEquals(sha256(apk), sha256(file))

        manager.installUpdate()
        val intent = shadowOf(graph.context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.talrario.android.iran.fileprovider", intent.data!!.authority)
    }

    @Test
    fun aDigestMismatchIsAnErrorAndTheFileIsDropped() = BackendStandIn.start().use {
        manager.downloadAndInstall("https://service.example/downloads/${apk.name}", "0.9.813-iran", "0".repeat(64))
        settle()
        assertEquals(UpdateState.Error("Ошибка проверки целостности APK"), manager.state.value)
        // A failed integrity check must also remove the downloaded file, not only report the
        // error.
        assertFalse(File(graph.context.getExternalFilesDir("Download"), "talrario-0.9.813-iran.apk").exists())
    }

    @Test
    fun sameVersionIsUpToDateAndAFailedCheckGoesIdle() {
        val data = File(graph.context.cacheDir, "backend").apply { mkdirs() }
        // The data files are copied to a cache folder so the edit below leaves stubs/backend
        // untouched.
        File("stubs/backend").listFiles()!!.forEach { it.copyTo(File(data, it.name), overwrite = true) }
        // Lowering the advertised version to 0.9.812-iran makes BackendStandIn compare [0, 9, 812]
        // with the app's version. That is the version DiagnosticReportTest expects the app to
        // report, so no newer version is offered.
        File(data, "update.json").writeText(File(data, "update.json").readText().replace("\"version\": \"0.9.813-iran\"", "\"version\": \"0.9.812-iran\""))
        BackendStandIn.start(data).use { runBlocking { manager.checkForUpdate() } }
        assertEquals(UpdateState.UpToDate, manager.state.value)

        // BackendStandIn was closed by use on the line above, so this check cannot reach the
        // backend, and the failure must leave the state Idle.
        runBlocking { manager.checkForUpdate() }
        assertTrue(manager.state.value is UpdateState.Idle)
    }
}
