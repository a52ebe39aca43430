/*
 * Tests the hotspot feature end to end under Robolectric. A HotspotViewModel toggle or a direct
 * VpnHotspotManager call starts a local-only hotspot through the shadowed WifiManager. The tests
 * then read the manager's state flows, and reach its private forwarder, client monitor and battery
 * job by reflection. The plan gate reads the licence from a Room database built by DatabaseModule,
 * so cacheLicence must run before a toggle for the gate to see that plan. Database answers and the
 * system's hotspot callback arrive later, so the tests pump the main looper before asserting, and
 * tearDown stops the hotspot before it closes the database.
 */
package com.talrario.android.service

import android.content.Intent
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.di.DatabaseModule
import com.talrario.android.di.NetworkModule
import com.talrario.android.domain.model.PlanType
import com.talrario.android.ui.viewmodel.HotspotViewModel
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import shadows.ShadowLocalOnlyHotspotWifiManager

/**
 * Hotspot jobs through HotspotViewModel and VpnHotspotManager, with the licence cache in the data
 * layer's Room database. Kapt does not run on tests, so a test @EntryPoint would not reach the Hilt
 * component: the objects are built from the data layer's own providers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocalOnlyHotspotWifiManager::class])
class VpnHotspotTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Closed in tearDown, after the hotspot is stopped, so no job of a running hotspot is left
     * using a closed database.
     */
    private val db = DatabaseModule.provideDatabase(app)
    private val api = NetworkModule.provideTalrarioApi(NetworkModule.provideRetrofit(OkHttpClient()))
    /**
     * One manager serves both the view model and the direct calls, so state set by either path is
     * read back from the same object.
     */
    private val manager = VpnHotspotManager(app, LicenseRepository(api, db.licenseCacheDao()))

    @Before
    fun setUp() {
        // A fixed ANDROID_ID keeps the SSID that the first and last tests assert the same on every
        // run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    }

    @After
    fun tearDown() {
        // Runs even when a test never started the hotspot or already stopped it, so stopHotspot is
        // relied on to accept an idle manager.
        manager.stopHotspot()
        db.close()
    }

    private fun cacheLicence(plan: PlanType) = runBlocking {
        // Plan and display name are both the enum name, and the expiry of Long.MAX_VALUE keeps the
        // row from ever counting as expired. The plan-gate test relies on a second save taking the
        // place of the first.
        db.licenseCacheDao().save(LicenseCacheEntity("CODE12345678", plan.name, plan.name, Long.MAX_VALUE, 3, 1))
    }

    /** Runs the main looper until [done] holds (Room answers on its own thread). */
    private fun idleUntil(done: () -> Boolean) {
        // Gives up after five seconds without failing, and leaves it to the asserts that follow to
        // report the state that was never reached.
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            // Each pass runs the queued main-looper work, then sleeps briefly so the database
            // thread can post its answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * getDeclaredField finds only fields declared on the exact runtime class. Renaming a field in
     * VpnHotspotManager, TrafficForwarder or ClientMonitor therefore fails these tests with
     * NoSuchFieldException. The cast is unchecked, so a wrong T fails only where the value is
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /**
     * Scale 100 makes the level read directly as a percent. The broadcast is sticky, so a receiver
     * registered later, or a null-receiver poll, still gets the latest level.
     */
    private fun setBattery(level: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
    )

    @Test
    fun toggleWithNoLicenceStartsHotspotThroughTheSystem() {
        val vm = HotspotViewModel(app, manager)
        // No licence row exists here, and the toggle still goes through: the refusal of the next
        // test needs a FREE row in the cache.
        vm.toggleHotspot()
        idleUntil { manager.tetheringState.value == TetheringState.ACTIVE }

        assertTrue(vm.isHotspotActive.value)
        assertEquals(TetheringState.ACTIVE, manager.tetheringState.value)
        // hotspotConfig holds the name the app asked for, and actualHotspotConfig holds what the
        // shadowed system handed back. The two are expected to differ.
        assertEquals("TALRARIO-549C", manager.hotspotConfig.value?.ssid)
        assertTrue(manager.actualHotspotConfig.value!!.ssid.startsWith("AndroidShare_"))
        // Forwarding with isolation, a live client poll job and a live battery job show that
        // starting wires up every part, not just the Wi-Fi call.
        val forwarder = manager.field<TrafficForwarder>("trafficForwarder")
        assertTrue(forwarder.isForwardingEnabled && forwarder.isIsolated)
        assertTrue(manager.field<ClientMonitor>("clientMonitor").field<Job?>("pollJob")!!.isActive)
        assertTrue(manager.field<Job?>("batteryMonitorJob")!!.isActive)
    }

    @Test
    fun planGateRefusesFreeAndOffersSystemSettingsButAllowsPaid() {
        val vm = HotspotViewModel(app, manager)
        var settingsOffered = false
        cacheLicence(PlanType.FREE)
        // The lambda is the settings callback. It runs on refusal, and the wait ends as soon as it
        // has run.
        vm.toggleHotspot { settingsOffered = true }
        idleUntil { settingsOffered }

        assertTrue(settingsOffered)
        assertEquals("Hotspot доступен только для корпоративных тарифов", ShadowToast.getTextOfLatestToast())
        assertFalse(vm.isHotspotActive.value)
        assertEquals(TetheringState.IDLE, manager.tetheringState.value)

        // A BASIC row passes the gate, so FREE is the only plan refused among those checked.
        // startHotspot returns a Result, checked with isSuccess.
        cacheLicence(PlanType.BASIC)
        assertTrue(runBlocking { manager.startHotspot() }.isSuccess)
    }

    @Test
    fun toggleAgainStopsHotspot() {
        val vm = HotspotViewModel(app, manager)
        vm.toggleHotspot()
        idleUntil { manager.tetheringState.value == TetheringState.ACTIVE }
        vm.toggleHotspot()
        // The stop path is expected to finish within a single idle of the main looper, with no
        // polling.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(vm.isHotspotActive.value)
        assertEquals(TetheringState.IDLE, manager.tetheringState.value)
        // The shadow's localOnlyHotspot is null once the manager has given its hotspot back to the
        // system.
        assertNull(Shadow.extract<ShadowLocalOnlyHotspotWifiManager>(app.getSystemService(WifiManager::class.java)).localOnlyHotspot)
        assertFalse(manager.field<TrafficForwarder>("trafficForwarder").isForwardingEnabled)
        assertTrue(manager.connectedClients.value.isEmpty())
        assertFalse(manager.field<Job?>("batteryMonitorJob")!!.isActive)
    }

    @Test
    fun vpnDisconnectStopsHotspot() {
        runBlocking { manager.startHotspot() }
        // After VPN loss the forwarder must be both blocked and not forwarding. The plain stop of
        // the previous test checks forwarding alone.
        manager.onVpnDisconnected()

        assertFalse(manager.isActive.value)
        assertEquals(TetheringState.IDLE, manager.tetheringState.value)
        val forwarder = manager.field<TrafficForwarder>("trafficForwarder")
        assertTrue(forwarder.isBlocked && !forwarder.isForwardingEnabled)
    }

    @Test
    fun batteryBelow15PercentStopsHotspot() {
        runBlocking { manager.startHotspot() }
        // At exactly 15 percent the hotspot stays up and at 14 it stops, so the cut-off is
        // strictly below 15.
        setBattery(15)
        // Thirty seconds of looper time gives the battery monitor's timed check room to run before
        // the assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(manager.isActive.value)

        setBattery(14)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertFalse(manager.isActive.value)
        assertEquals(TetheringState.IDLE, manager.tetheringState.value)
    }

    @Test
    fun wifiQrStringPrefersTheSystemsConfig() {
        // With no start yet there is no config, and so no QR string.
        assertNull(manager.getWifiQrString())
        runBlocking { manager.startHotspot() }
        val password = manager.hotspotConfig.value!!.password
        // Right after start only the requested config exists, so the QR uses its SSID and
        // generated password in the WIFI:T:WPA;S:…;P:…;; form.
        assertEquals("WIFI:T:WPA;S:TALRARIO-549C;P:$password;;", manager.getWifiQrString())

        // Idling delivers the system's hotspot config, which then takes over the QR string.
        shadowOf(Looper.getMainLooper()).idle()
        val actual = manager.actualHotspotConfig.value!!
        assertEquals("WIFI:T:WPA;S:${actual.ssid};P:${actual.password};;", manager.getWifiQrString())

        // Each start asks for a password of its own.
        manager.stopHotspot()
        runBlocking { manager.startHotspot() }
        assertNotEquals(password, manager.hotspotConfig.value!!.password)
    }
}
