/*
 * Runs DiagnosticReport on this machine under Robolectric. It checks a full report whose sections
 * must all have content, the sharing of that report through a chooser and the FileProvider, and
 * single HTTP and TCP probes aimed at sockets opened here. The flag set before each test lets
 * probes of fixed addresses reach those sockets.
 */
package com.talrario.android.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.talrario.android.ui.screen.shareDiagnosticReport
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticReportTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun fixedAddressesToLoopback() {
        com.talrario.android.data.freshFileProviderRoots()
        DiagnosticReport.loopbackFixedAddresses = true
    }

    @Test
    fun generateWritesEverySectionFromProbesOfThisMachine() {
        val file = runBlocking { DiagnosticReport.generate(app) }
        val text = file.readText()
        assertEquals("diagnostics", file.parentFile!!.name)
        for (section in listOf("1. DEVICE", "2. NETWORK", "3. DNS", "4. TCP", "5. HTTP", "6. SOCKS5", "6b. CLOUDFLARE",
            "6b2. HTTPS", "6c. XRAY CONFIG", "6d. XRAY LOG", "7. HTTP VIA SOCKS5", "8. NETWORK INTERFACES")) {
            // Takes the text after the heading, skips the rest of the heading line and stops at
            // the first blank line. A heading followed straight by a blank line therefore gives an
            // empty body and fails.
            val body = text.substringAfter("── $section").substringAfter("\n").substringBefore("\n\n")
            assertTrue("section $section empty:\n$text", body.isNotBlank())
        }
        assertTrue(text, text.contains("App version: 0.9.812-iran (812)"))
        // Host names resolve through the test hosts file; each of the (at least 26) probes printed its result.
        assertTrue(text, text.contains("google.com → ✅ 127.0.0.1"))
        // Lines ending in "ms)" count as probe lines, and every one of them must carry ✅ or ❌.
        val probeLines = text.lines().filter { it.endsWith("ms)") }
        assertTrue(text, probeLines.size >= 26 && probeLines.all { it.contains("✅") || it.contains("❌") })
    }

    @Test
    fun shareHandsTheReportToAChooserThroughTheFileProvider() {
        // The settings screen passes its Activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val status = mutableStateOf("")
        runBlocking { shareDiagnosticReport(activity, status) }
        assertEquals("✓", status.value)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra with a class argument exists only from API 33, so this test needs
        // Robolectric to run SDK 33 or higher.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.talrario.android.fileprovider", uri.authority)
        // The report is looked up in the diagnostics folder of the external files dir by the URI's
        // last segment, and the URI path must then be /diagnostics/ plus that name.
        val report = java.io.File(activity.getExternalFilesDir(null), "diagnostics/" + uri.lastPathSegment)
        assertEquals("/diagnostics/${report.name}", uri.path)
        assertTrue(report.readText().contains("TALRARIO Diagnostic Report"))
    }

    @Test
    fun probeOfAFixedAddressReachesTheLocalServer() {
        ServerSocket(0).use { server ->
            var request = ""
            val worker = thread {
                server.accept().use { s ->
                    val reader = s.getInputStream().bufferedReader()
                    // Reads header lines until the blank line that ends them or the end of the
                    // stream, so request holds only the request line and headers.
                    request = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }.joinToString("\n")
                    s.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".toByteArray())
                }
            }
            val line = DiagnosticReport.testHttpDirect("http://104.21.83.22:${server.localPort}/cdn-ws",
                mapOf("Host" to "frontdoor.example"))
            // The 5 s limit keeps the test from hanging when the probe never connects; the asserts
            // then fail instead.
            worker.join(5000)
            assertTrue(line, line.startsWith("✅ HTTP 204"))
            assertTrue(request, request.startsWith("GET /cdn-ws ") && request.contains("Host: frontdoor.example"))
        }
    }

    @Test
    fun probeOnAClosedPortFails() {
        // The port comes from a socket that use closes at once, so nothing listens there and the
        // connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        val line = DiagnosticReport.testTcp("172.67.167.84", port)
        assertTrue(line, line.startsWith("❌ ConnectException"))
    }
}
