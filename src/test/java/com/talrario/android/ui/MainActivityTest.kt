/*
 * Tests the main screen end to end. Robolectric launches MainActivity and the tests drive it
 * through Compose semantics taps. The test itself starts the VPN service from the intents the app
 * queues. host brings up a local backend, the keystore, the engine binaries, VPN permission and an
 * online network before each test. settle is the heartbeat: each 100 ms slice hands over pending
 * service starts, runs the main looper and advances the compose clock, and waitFor repeats it
 * until a condition holds. Assertions read screen text, shared preferences, the intents of started
 * activities and the service's global state.
 */
package com.talrario.android.ui

import android.app.LocaleManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.data.freshFileProviderRoots
import com.talrario.android.data.signIn
import com.talrario.android.di.DatabaseModule
import com.talrario.android.R
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.VpnForegroundService
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import shadows.ShadowLocalOnlyHotspotWifiManager
import shadows.ShadowUidTrafficStats
import standin.app.Host
import standin.backend.BackendStandIn
import standin.keystore.AndroidKeyStoreStandIn
import standin.vpn.ShadowVpnDevice

/**
 * The jobs of the main screen, by taps on MainActivity, with the stand-ins of stubs/ in place and
 * the VPN service started by the intents the app sends, as the system would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "+w411dp-h891dp",
    shadows = [ShadowVpnDevice::class, ShadowVpnDevice.Builder::class, ShadowLocalOnlyHotspotWifiManager::class, ShadowUidTrafficStats::class]
)
class MainActivityTest {
    /**
     * An empty rule: launch builds the activity through Robolectric, and the rule only finds nodes
     * and waits on the composition.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    /**
     * A var, because the tamper test closes this backend and starts another on its own data
     * folder.
     */
    private lateinit var backend: BackendStandIn
    private lateinit var libDir: File
    /**
     * Null until launch or the first service start.
     */
    private var activity: ActivityController<MainActivity>? = null
    private var service: ServiceController<VpnForegroundService>? = null
    /**
     * Every intent the app sent to the service, in order. Its size also serves as the start id.
     */
    private val serviceIntents = mutableListOf<Intent>()

    @Before
    fun host() {
        ShadowLog.stream = System.out
        backend = BackendStandIn.start()
        AndroidKeyStoreStandIn.install()
        // Returns the native library folder it filled, which tearDown deletes again.
        libDir = Host.installEngines(app)
        Host.grantVpnPermission()
        Host.online(app)
        freshFileProviderRoots()
        // Past the welcome screen of a first start; the test of that screen clears this.
        prefs.edit().putBoolean("welcome_shown", true).commit()
    }

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        service?.destroy()
        backend.close()
        libDir.deleteRecursively()
        // Work still queued for the UI thread would be dropped with the looper between tests and
        // leave Compose's dispatcher waiting for it in the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        rule.waitForIdle()
    }

    private fun launch() {
        // setup takes the activity through create, start and resume. Two seconds of settling then
        // let the first screen and its startup work appear.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(2000)
    }

    /** The app closed and started again. */
    private fun relaunch() {
        // A full pause, stop and destroy, so the next launch builds a new activity that reads
        // preferences and caches again, as a real restart would.
        activity!!.pause().stop().destroy()
        launch()
    }

    /** Runs the app's clocks for [ms], handing the services it starts to the system's part. */
    private fun settle(ms: Long = 200) = repeat((ms / 100).toInt()) {
        while (true) {
            // Drains the whole queue, so several starts queued in one slice are all delivered, in
            // order.
            val intent = shadowOf(app).nextStartedService ?: break
            serviceIntents += intent
            // One service instance is built on the first start and reused for later ones, as the
            // system keeps a running service.
            val controller = service ?: Robolectric.buildService(VpnForegroundService::class.java).create().also { service = it }
            controller.withIntent(intent).startCommand(0, serviceIntents.size)
        }
        // Both clocks move by the same 100 ms: Robolectric's main looper and Compose's test clock,
        // which runs apart from it. The short real sleep gives background threads time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.mainClock.advanceTimeBy(100)
        Thread.sleep(20)
    }

    private fun waitFor(timeoutMs: Long = 30_000, what: String = "", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // check throws IllegalStateException naming what was awaited. The limit is on real
            // time, not on the simulated clocks.
            check(System.currentTimeMillis() < deadline) { "not reached: $what" }
            settle(100)
        }
    }

    /**
     * The text of every node that has any, flattened, for pattern checks such as the elapsed-time
     * regex.
     */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
    /**
     * A substring match over all nodes, so a longer label that contains the text also counts.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = waitFor(what = text) { shows(text) }
    /**
     * onNodeWithText needs exactly one match, so tap fails when the text is absent or appears
     * twice.
     */
    private fun tap(text: String) { rule.onNodeWithText(text).performClick(); settle() }
    private fun tapLogo() = tap("TALRARIO")
    private fun back() {
        // Going through the dispatcher lets the screens' Compose back handlers receive the press.
        activity!!.get().onBackPressedDispatcher.onBackPressed(); settle()
    }
    private fun openSettings() {
        tap("⚙")
        waitForText("Настройки")
    }
    private fun vpnState() = VpnForegroundService.globalVpnState.value
    /**
     * Each call takes the next started activity off Robolectric's queue, so a second call returns
     * the one after it, or null.
     */
    private fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    private fun connect() {
        tapLogo()
        // Needs both the service's Connected state and the label, so it passes only once the
        // screen has caught up with the flow.
        waitFor(60_000, "Connected") { vpnState() is VpnState.Connected && shows("Подключено") }
    }

    /** A paid plan the licence server confirmed earlier, kept in the cache, for a signed-in user. */
    private fun cachePaidPlan() {
        // Tokens are stored before launch, so the app starts with the user already signed in.
        signIn(TokenStore(app))
        val db = DatabaseModule.provideDatabase(app)
        // Plan and display name are stored separately. An expiry of Long.MAX_VALUE keeps the
        // cached licence valid.
        runBlocking { db.licenseCacheDao().save(LicenseCacheEntity("CODE12345678", "Профи", PlanType.PROFESSIONAL.name, Long.MAX_VALUE, 3, 1)) }
        db.close()
    }

    /** MainActivity for [cachePaidPlan]'s user, once the paid controls show. */
    private fun launchPaid() {
        cachePaidPlan()
        launch()
        // The free plan shows only the all-traffic switch. The paid plan has three toggles, with
        // hotspot first and double VPN second, as the paid tests take them.
        waitFor(what = "paid controls") { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 3 }
    }

    @Test
    fun phoneLaunchIsPortraitFreeTierAndOffersTheUpdate() {
        launch()
        // A phone is held in portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity!!.get().requestedOrientation)
        assertTrue(shows("Не подключено"))
        rule.onNode(hasSetTextAction()).assertExists()

        tap("Улучшить тариф")
        // The upgrade button opens the payment page in an outside activity, read back from the
        // started-activity queue.
        assertEquals("https://payments.example/spa/#payments", nextActivity()!!.data.toString())

        openSettings()
        back()
        assertFalse(shows("Настройки"))

        // The stand-in has 0.9.813: download, then install through the file provider.
        waitForText("Обновить")
        tap("Обновить")
        waitForText("Установить")
        tap("Установить")
        var install: Intent? = null
        // The install intent comes only after the download, so it is polled for. The also block
        // keeps the first one found, since each read takes it off the queue.
        waitFor(what = "install intent") { nextActivity()?.also { install = it } != null }
        // The MIME type of an Android package, which the system installer handles.
        assertEquals("application/vnd.android.package-archive", install!!.type)
    }

    @Test
    @Config(qualifiers = "+w960dp-h540dp-land")
    fun tvLaunchIsLandscapeForcedOnce() {
        // TV mode is set before launch, so the app sees it at start.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
        launch()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity!!.get().requestedOrientation)
        // The first TV start both forces landscape and records that it did so.
        assertTrue(prefs.getBoolean("force_landscape", false) && prefs.getBoolean("landscape_synced", false))
        rule.onNode(hasSetTextAction()).assertExists()
        // The TV screen shows no upgrade button.
        assertFalse(shows("Улучшить тариф"))

        // The user turns forced landscape off: the next start leaves it off.
        prefs.edit().putBoolean("force_landscape", false).commit()
        relaunch()
        // With landscape_synced still set, the relaunch does not force landscape again over the
        // user's choice.
        assertFalse(prefs.getBoolean("force_landscape", false))
    }

    @Test
    fun logoConnectsAndDisconnects() {
        launch()
        connect()
        val connected = vpnState() as VpnState.Connected
        // The connect went out as an intent with the service's full action name.
        assertEquals("com.talrario.android.ACTION_CONNECT", serviceIntents.last().action)
        assertTrue(shows(connected.serverName))
        // Some text matches a timer of the form 00:0m:ss, such as 00:03:27, so the session clock
        // is running and under ten minutes.
        assertTrue(texts().any { Regex("00:0\\d:\\d\\d").matches(it) })

        tapLogo()
        waitFor(what = "Disconnected") { vpnState() == VpnState.Disconnected && shows("Не подключено") }
    }

    @Test
    fun allTrafficAsksFirstThenReconnects() {
        launch()
        // On the free plan the only toggle is the all-traffic switch.
        val switch = rule.onNode(isToggleable())
        switch.performClick(); settle()
        assertTrue(shows("включая российские сайты"))
        tap("Отмена")
        // Cancel leaves the preference off.
        assertFalse(prefs.getBoolean("all_traffic", false))

        connect()
        // A Russian server is chosen while connected, so the switch now shows the server warning
        // instead.
        prefs.edit().putString("selected_server", "ru:msk").commit()
        switch.performClick(); settle()
        assertTrue(shows("Выбран сервер в России"))
        // Only intents sent after this point count, so the wait can be met only by a start sent
        // after confirming.
        val mark = serviceIntents.size
        tap("Включить")
        assertTrue(prefs.getBoolean("all_traffic", false))
        // Turning the mode on while connected must send a new start that carries extra_all_traffic
        // as true.
        waitFor(what = "reconnect") { serviceIntents.drop(mark).any { it.getBooleanExtra("extra_all_traffic", false) } }

        // Off goes straight through.
        settle(2500)
        // The 2.5 s settle above lets that reconnect finish before the switch is turned off.
        switch.performClick(); settle()
        assertFalse(prefs.getBoolean("all_traffic", true))
    }

    @Test
    fun paidPlanSwitchesDoubleVpnHotspotAndProtocol() {
        launchPaid()
        // The first toggle is the hotspot and the second is double VPN.
        val (hotspot, doubleVpn) = rule.onAllNodes(isToggleable()).let { it[0] to it[1] }
        doubleVpn.performClick(); settle()
        assertTrue(prefs.getBoolean("double_vpn", false))
        // Half a second gives the hotspot start time to report back before the switch is checked.
        hotspot.performClick(); settle(500)
        hotspot.assertIsOn()

        // AUTO → HYSTERIA2 → AMNEZIAWG → VLESS_REALITY → TROJAN → CLOAK_OPENVPN (openrus) → AUTO.
        for ((from, to) in listOf("АВТО", "HY2", "AWG", "VLESS", "TROJAN", "CLOAK").zipWithNext()) {
            tap("Протокол: $from")
            waitForText("Протокол: $to")
        }
        // Reaching CLOAK also selects the openrus server. Leaving it for AUTO sets the server back
        // to auto.
        assertEquals("openrus", prefs.getString("selected_server", null))
        tap("Протокол: CLOAK")
        waitForText("Протокол: АВТО")
        assertEquals("auto", prefs.getString("selected_server", null))
    }

    @Test
    fun licenceKeyIsFilteredRefusedAndPlansOffered() {
        launch()
        val field = rule.onNode(hasSetTextAction())
        // Typed text is upper-cased and stripped of dashes and spaces, so ab-12 cd shows as
        // AB12CD.
        field.performTextInput("ab-12 cd"); settle()
        assertTrue(shows("AB12CD"))
        tap("Активировать")
        settle(2000)
        // That short key never reaches activation, since no activation line is logged.
        assertFalse(ShadowLog.getLogsForTag("MainViewModel").any { "KEY ACTIVATION" in it.msg })

        // Replacement, not insertion: the field now holds only a key in the full four-group form,
        // which the backend refuses.
        field.performTextReplacement("abcd-efgh-ijkl-mnop"); settle()
        tap("Активировать")
        waitForText("Ключ не принят")
        // After the refusal the screen offers the plans, and its Plans button opens them.
        waitForText("Нет ключа? Выберите тариф")
        tap("Тарифы")
        waitForText("Базовый")
    }

    @Test
    fun networkLineFromIpApiAndOfflineDetection() {
        launch()
        // The network line combines country, city, ISP and a DPI label from the backend's ip-api
        // answer.
        waitForText("Россия, Moscow, Stand-in ISP, DPI/TCP")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Null capabilities make the active network look offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        // Ten and a half seconds of app time let the app's timed network check notice the loss.
        settle(10_500)
        assertTrue(shows("Нет сети"))
    }

    @Test
    fun autoConnectThenCabinetSignInStoresTokensAndReconnects() {
        // auto_connect makes the launch connect with no tap.
        prefs.edit().putBoolean("auto_connect", true).commit()
        launch()
        waitFor(60_000, "auto-connected") { vpnState() is VpnState.Connected }
        // Not signed in: the user icon opens the in-app cabinet.
        rule.onNodeWithContentDescription("Личный кабинет").performClick(); settle()
        // A refused sign-in gives the tunnel back.
        tap("Войти через Google")
        // Starting a sign-in disconnects the VPN before the browser activity opens.
        waitFor(what = "disconnected for sign-in") { vpnState() == VpnState.Disconnected }
        settle(600)
        // The start URL's state value is sent back in the callback, as OAuth uses it to match a
        // reply to its request.
        val refused = nextActivity()!!.data!!.getQueryParameter("state")
        // The refusal arrives as a deep link into the running activity, through newIntent, and the
        // tunnel must then come back on its own.
        activity!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("talrario://oauth/callback?error=access_denied&state=$refused")))
        waitForText("access_denied")
        waitFor(60_000, "reconnected after the refused sign-in") { vpnState() is VpnState.Connected }

        tap("Войти через Google")
        waitFor(what = "disconnected for sign-in") { vpnState() == VpnState.Disconnected }
        settle(600)
        val start = nextActivity()!!.data!!
        // The second attempt opens the backend's Google OAuth start path.
        assertEquals("/api/v1/auth/oauth/google", start.path)

        // The test plays the browser. It requests the start URL without following redirects, so
        // the callback link can be read from the Location header.
        val conn = java.net.URL(start.toString()).openConnection() as java.net.HttpURLConnection
        conn.instanceFollowRedirects = false
        val callback = Uri.parse(conn.getHeaderField("Location"))
        conn.disconnect()
        activity!!.newIntent(Intent(Intent.ACTION_VIEW, callback))
        settle()
        // The access token in the callback is the one TokenStore now holds.
        assertEquals(callback.getQueryParameter("access_token"), TokenStore(app).getAccessToken())
        waitFor(what = "reconnected") { vpnState() is VpnState.Connected }
        // The reconnect after sign-in names its protocol explicitly.
        assertNotNull(serviceIntents.last().getStringExtra("extra_protocol"))

        // Signed in, the cabinet offers plans, licence and account.
        for ((button, screen) in listOf("Тарифы" to "Базовый", "Лицензия" to "Бесплатный тариф", "Аккаунт" to "Вход в аккаунт")) {
            // Each cabinet button opens its own screen, and back returns to the cabinet for the
            // next one.
            tap(button)
            waitForText(screen)
            back()
        }
        // A later start counts the user as signed in: the user icon opens the web cabinet.
        relaunch()
        rule.onNodeWithContentDescription("Личный кабинет").performClick(); settle()
        // Signed in, the icon opens the web cabinet in an outside activity instead of the in-app
        // one.
        assertEquals("https://app.example/spa/", nextActivity()!!.data.toString())
    }

    @Test
    fun firstStartShowsTheWelcomeScreenOnce() {
        // Removing welcome_shown brings back a first start.
        prefs.edit().remove("welcome_shown").commit()
        launch()
        tap(app.getString(R.string.welcome_not_now))
        waitForText("Не подключено")
        // After Not now, a relaunch goes straight to the main screen with no welcome.
        relaunch()
        assertTrue(shows("Не подключено"))
        assertFalse(shows(app.getString(R.string.welcome_purchase)))

        prefs.edit().remove("welcome_shown").commit()
        relaunch()
        // The purchase choice opens the plans and also marks the welcome as shown.
        tap(app.getString(R.string.welcome_purchase))
        waitForText("Базовый")
        assertTrue(prefs.getBoolean("welcome_shown", false))
    }

    @Test
    fun deactivatingInTheSettingsSignsOutToTheFreePlan() {
        launchPaid()
        openSettings()
        // Deactivate sits further down the settings, so it is scrolled into view before the tap.
        rule.onNodeWithText("Деактивировать").performScrollTo().performClick(); settle()
        back()
        // Deactivation clears the tokens and brings back the upgrade button of the free plan.
        waitFor(what = "free plan") { !TokenStore(app).hasTokens() && shows("Улучшить тариф") }
        // Back to a single toggle, the free plan's switch.
        assertEquals(1, rule.onAllNodes(isToggleable()).fetchSemanticsNodes().size)
        // Signed out: once connected, the user icon opens the cabinet's sign-in.
        connect()
        rule.onNodeWithContentDescription("Личный кабинет").performClick(); settle()
        waitForText("Войти через Google")
    }

    @Test
    fun protocolChosenOnTheMainScreenOrInTheSettingsIsTheNextConnects() {
        launchPaid()
        // The main screen's button: its choice outlives the settings opened and closed untouched.
        for ((from, to) in listOf("АВТО", "HY2", "AWG", "VLESS", "TROJAN").zipWithNext()) {
            tap("Протокол: $from")
            waitForText("Протокол: $to")
        }
        // Three rounds. Leaving the settings untouched keeps TROJAN from the main screen, picking
        // TROJAN there keeps it, and picking HY2 switches to HYSTERIA2.
        for ((chosen, protocol) in listOf(null to VpnProtocol.TROJAN, "TROJAN" to VpnProtocol.TROJAN, "HY2" to VpnProtocol.HYSTERIA2)) {
            openSettings()
            chosen?.let { rule.onNodeWithText(it).performScrollTo().performClick(); settle() }
            back()
            connect()
            // Both the start intent and the resulting Connected state must carry the chosen
            // protocol.
            assertEquals(protocol.name, serviceIntents.last().getStringExtra("extra_protocol"))
            assertEquals(protocol, (vpnState() as VpnState.Connected).protocol)
            // Disconnects before the next round, so each round's connect sends a fresh start.
            tapLogo()
            waitFor(what = "Disconnected") { vpnState() == VpnState.Disconnected }
        }
    }

    @Test
    fun chosenLanguageReachesTheResourceTexts() {
        launch()
        openSettings()
        // Each language is picked in the settings, then checked by its translation of the
        // all-traffic label.
        for ((language, allTraffic) in listOf("English" to "All traffic", "فارسی" to "همه ترافیک")) {
            rule.onNodeWithText(language).performScrollTo().performClick(); settle()
            // The system's part: the app's locale goes into its configuration, the activity is made anew.
            val locale = app.getSystemService(LocaleManager::class.java)!!.applicationLocales[0]
            // Robolectric's qualifiers take only the language code, taken here from the first app
            // locale.
            RuntimeEnvironment.setQualifiers("+${locale.language}")
            activity!!.recreate()
            settle(1000)
            // The expected text doubles as the failure message.
            assertTrue(allTraffic, shows(allTraffic))
        }
    }

    @Test
    fun tamperedUpdateShowsTheIntegrityErrorInTheDialog() {
        // A writable copy of the backend's files in the cache folder, so the test can change an
        // APK that the backend serves.
        val data = File(app.cacheDir, "backend").apply { mkdirs() }
        File("stubs/backend").listFiles()!!.forEach { it.copyTo(File(data, it.name), overwrite = true) }
        backend.close()
        // Restarted to serve from that copy.
        backend = BackendStandIn.start(data)
        launch()
        waitForText("Обновить")
        // Bytes added after the update is offered make the downloaded file fail its integrity
        // check.
        File(data, "talrario-0.9.813-iran.apk").appendText("tampered")
        tap("Обновить")
        waitForText("Ошибка проверки целостности APK")
        // The dialog still names the offered version next to the error.
        assertTrue(shows("Доступна версия 0.9.813-iran"))
    }

    @Test
    fun hotspotShowsHowToJoinAndFollowsTheTunnel() {
        launchPaid()
        connect()
        // The first toggle is the hotspot switch.
        val hotspot = rule.onAllNodes(isToggleable())[0]
        hotspot.performClick(); settle(500)
        // The joining details show the SSID the system chose, not the name the app asked for.
        waitForText("SSID: AndroidShare_")
        assertTrue(shows("Пароль: "))
        rule.onNodeWithContentDescription("QR-код Wi-Fi").assertExists()
        openSettings()
        // With settings open the SSID line appears twice, once in settings and once on the screen
        // behind it.
        assertEquals(2, rule.onAllNodesWithText("SSID: AndroidShare_", substring = true).fetchSemanticsNodes().size)
        back()

        // The tunnel goes down: the kill switch blocks the clients' traffic and stops the hotspot.
        tapLogo()
        // Disconnecting must also remove the hotspot details from the screen.
        waitFor(what = "Disconnected") { vpnState() == VpnState.Disconnected && !shows("SSID: ") }
        // The messages logged under the forwarder's tag, in order.
        fun forwarderLog() = ShadowLog.getLogsForTag("TrafficForwarder").map { it.msg }
        assertTrue(forwarderLog().contains("Forwarding blocked"))
        // Back up, the user starts the hotspot again and its clients' traffic flows.
        connect()
        hotspot.performClick(); settle(500)
        waitForText("SSID: AndroidShare_")
        // The latest forwarding line, not just any, must read enabled, so the earlier block has
        // been lifted.
        assertEquals("Forwarding enabled", forwarderLog().last { it.startsWith("Forwarding") })
    }
}
