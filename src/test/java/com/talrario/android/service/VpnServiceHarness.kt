/*
 * Base class for service tests that start VpnForegroundService through start intents and watch it
 * only through the shared globalVpnState flow. Before each test it grants VPN permission and
 * points the app's native library folder at a temp directory filled from stubs/bin. It also starts
 * a coroutine that records every state into states. connect and disconnect take the current size
 * of states as a mark, then wait for a matching state recorded after it, so states left over from
 * earlier steps never satisfy a later wait. After each test the service is destroyed, the
 * collector cancelled and the folder deleted.
 */
package com.talrario.android.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import standin.vpn.ShadowVpnDevice
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/**
 * Starts VpnForegroundService as Android would, through intents, with the engine stand-ins of
 * stubs/bin installed in the native library folder (the installer's part) and VPN permission
 * granted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnDevice::class, ShadowVpnDevice.Builder::class])
abstract class VpnServiceHarness {
    protected val app = RuntimeEnvironment.getApplication()
    protected val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    protected val libDir: File = Files.createTempDirectory("native-lib").toFile()
    /**
     * Lazy, so the service is created on first use, after the setup has put the engine files and
     * permission in place. If no test step used it, destroy in stopService creates it first.
     */
    private val controller by lazy { Robolectric.buildService(VpnForegroundService::class.java).create() }
    protected val service: VpnForegroundService get() = controller.get()
    /**
     * Written by the IO collector and read by the test thread, hence a copy-on-write list.
     */
    protected val states = CopyOnWriteArrayList<VpnState>()
    private val watcher = CoroutineScope(Dispatchers.IO)
    /**
     * Raised before each delivery, so every start command gets a new id, as each startService
     * would.
     */
    private var startId = 0

    @Before
    fun installStandIns() {
        // A null prepare result makes VpnService.prepare report that permission is already
        // granted.
        ShadowVpnService.setPrepareResult(null)
        org.robolectric.shadows.ShadowLog.stream = System.out
        app.applicationInfo.nativeLibraryDir = libDir.path
        // The copies are made executable so they can be run as processes. copyTo would throw on an
        // existing file, but the folder is new for each test instance.
        File("stubs/bin").listFiles()!!.forEach { it.copyTo(File(libDir, it.name)).setExecutable(true) }
        watcher.launch { VpnForegroundService.globalVpnState.collect { states += it } }
        // A StateFlow emits its current value on collect, so this wait returns once the collector
        // is live, and later marks count only new states.
        waitUntil { states.isNotEmpty() }
    }

    @After
    fun stopService() {
        controller.destroy()
        watcher.cancel()
        libDir.deleteRecursively()
    }

    protected fun send(action: String, protocol: VpnProtocol = VpnProtocol.AUTO, allTraffic: Boolean = false, doubleVpn: Boolean = false) {
        val intent = Intent(app, VpnForegroundService::class.java).setAction(action)
            .putExtra("extra_protocol", protocol.name)
            .putExtra("extra_all_traffic", allTraffic)
            .putExtra("extra_double_vpn", doubleVpn)
        deliver(intent)
    }

    protected fun deliver(intent: Intent) {
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    /** Sends ACTION_CONNECT and waits for the outcome, Connected or Error. */
    protected fun connect(protocol: VpnProtocol, allTraffic: Boolean = false, doubleVpn: Boolean = false): VpnState {
        // The mark is taken before sending, so a state emitted in reply is counted even if it
        // arrives at once.
        val mark = states.size
        send(VpnForegroundService.ACTION_CONNECT, protocol, allTraffic, doubleVpn)
        // Error counts as an outcome too, so a failed connect returns its reason instead of
        // running out the timeout.
        return await(mark) { it is VpnState.Connected || it is VpnState.Error }
    }

    protected fun disconnect() {
        val mark = states.size
        send(VpnForegroundService.ACTION_DISCONNECT)
        await(mark) { it == VpnState.Disconnected }
    }

    /** The first state from [mark] on that matches. */
    protected fun await(mark: Int = states.size, timeoutMs: Long = 60_000, match: (VpnState) -> Boolean): VpnState {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // drop(mark) skips earlier states, so a Connected from a previous connect cannot match
            // this wait.
            states.drop(mark).firstOrNull(match)?.let { return it }
            // Idling the main looper lets service work posted there run while the test thread
            // waits.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // fail already throws. The throw after it only gives the function the type Nothing, since
        // Kotlin sees fail as returning Unit.
        fail("state not reached; states since: ${states.drop(mark)}")
        throw AssertionError()
    }

    /**
     * Unlike await, it never idles the main looper, so it suits conditions that background threads
     * settle, such as the collector's first state.
     */
    protected fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met in time")
            Thread.sleep(50)
        }
    }

    /**
     * True when something accepts a TCP connection on that loopback port. Any failure to connect
     * counts as closed.
     */
    protected fun portOpen(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    /**
     * Null when no notification with that id is posted, or when the posted one has no text.
     */
    protected fun notificationText(id: Int): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
