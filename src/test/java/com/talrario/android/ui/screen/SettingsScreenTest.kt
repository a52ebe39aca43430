/*
 * Drives SettingsScreen with SettingsViewModel and HotspotViewModel built on Graph's context, api
 * and database. Each setting is checked by reading the 'app_settings' preferences the settings
 * code writes, or the activity and intents Robolectric records. Tests that need a server wrap
 * their steps in BackendStandIn; the others run without one and meet failed requests. Any device
 * state a test arranges, such as installed apps or the Android ID, is set before show() builds the
 * view models and content.
 */
package com.talrario.android.ui.screen

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.talrario.android.data.Graph
import com.talrario.android.data.waitFor
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.service.DeviceSyncManager
import com.talrario.android.service.VpnHotspotManager
import com.talrario.android.ui.viewmodel.HotspotViewModel
import com.talrario.android.ui.viewmodel.SettingsViewModel
import com.talrario.android.util.AppUpdateManager
import com.talrario.android.util.AppUpdateManager.UpdateState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import shadows.ShadowLocalOnlyHotspotWifiManager
import standin.backend.BackendStandIn

/** Settings jobs from the screen, through SettingsViewModel / HotspotViewModel built from the app's own providers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocalOnlyHotspotWifiManager::class])
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val graph = Graph()
    /**
     * The file the settings code saves into; assertions read it directly instead of going through
     * the view model.
     */
    private val prefs = graph.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    private val licenseRepo = LicenseRepository(graph.api, graph.db.licenseCacheDao())
    /**
     * Held as a field so tearDown can stop any hotspot a test started.
     */
    private val hotspot = VpnHotspotManager(graph.context, licenseRepo)
    private lateinit var vm: SettingsViewModel

    /**
     * Reassigns vm each time, and tests read vm afterwards, so this must run before any use of it.
     */
    private fun show() {
        vm = SettingsViewModel(graph.context, licenseRepo, DeviceSyncManager(graph.context, graph.api), AppUpdateManager(graph.context, graph.api), graph.api)
        val hotspotVm = HotspotViewModel(graph.context, hotspot)
        rule.setContent { SettingsScreen({}, vm, hotspotVm) }
    }

    /**
     * Locates a switch by the label of its parent row and scrolls it into view, since the list
     * runs past the screen.
     */
    private fun switchOf(label: String) = rule.onNode(isToggleable() and hasParent(hasText(label))).performScrollTo()
    private fun until(done: () -> Boolean) = waitFor(30_000, done)
    /**
     * onAllNodesWithText yields an empty list instead of failing when nothing matches, so this
     * works as a poll condition.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @After
    fun tearDown() {
        hotspot.stopHotspot()
        graph.db.close()
    }

    @Test
    fun protocolSwitchesBackgroundAndLanguageAreSaved() {
        show()
        rule.onNodeWithText("HY2").performScrollTo().performClick()
        switchOf("Постоянный VPN").performClick()
        switchOf("Блокировка трафика без VPN").performClick()
        switchOf("Автоподключение при запуске").performClick()
        switchOf("Фон: узор вместо матрицы").performClick()
        rule.onNodeWithText("English").performScrollTo().performClick()
        assertEquals("HYSTERIA2", prefs.getString("protocol", null))
        // Each of the three switches gets one click. With false as the default, a missing key
        // fails the check as surely as an unchanged one.
        assertTrue(prefs.getBoolean("always_on", false) && prefs.getBoolean("kill_switch", false) && prefs.getBoolean("auto_connect", false))
        assertEquals("pattern", prefs.getString("bg_mode", null))
        assertEquals("en", prefs.getString("language", null))
        switchOf("Постоянный VPN").assertIsOn()
    }

    @Test
    fun splitTunnelingListsInstalledAppsAndSavesAnExclusion() {
        val app = ApplicationInfo().apply { packageName = "org.example.browser"; nonLocalizedLabel = "Браузер" }
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app.packageName; name = "Main"; applicationInfo = app } }
        // Registers a single launcher activity, so the app list has one entry, labelled from
        // nonLocalizedLabel.
        shadowOf(graph.context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
        show()
        // The installed-app list fills asynchronously, so the test waits for the entry before
        // clicking it.
        until { shown("Браузер") }
        rule.onNodeWithText("Браузер").performScrollTo().performClick()
        assertEquals(setOf("org.example.browser"), prefs.getStringSet("excluded_apps", null))
        // Changing the exclusions also stores a flag asking for a reconnect.
        assertTrue(prefs.getBoolean("exclusions_changed_reconnect", false))
        switchOf("Раздельное туннелирование").performClick()
        // With true as the default, a missing key fails the check; turning split tunnelling off
        // also hides the app list.
        assertFalse(prefs.getBoolean("split_tunneling", true))
        rule.onNodeWithText("Браузер").assertDoesNotExist()
    }

    @Test
    fun forceLandscapeTurnsTheActivity() {
        show()
        switchOf("Альбомная ориентация").performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rule.activity.requestedOrientation)
        assertTrue(prefs.getBoolean("force_landscape", false))
    }

    @Test
    fun hotspotSwitchStartsTheHotspot() {
        Settings.Secure.putString(graph.context.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        show()
        switchOf("Точка доступа").performClick()
        // The hotspot starts asynchronously, so isActive is polled before the switch is checked.
        until { hotspot.isActive.value }
        switchOf("Точка доступа").assertIsOn()
    }

    @Test
    fun serverPickerListsBackendCountriesFiltersAndSavesThePick() = BackendStandIn.start().use {
        show()
        // Countries come from the backend, so the test waits for them before opening the picker.
        until { vm.serverLocations.value.isNotEmpty() }
        rule.onNodeWithText("Автовыбор").performScrollTo().performClick()
        rule.onNodeWithText("Япония").assertExists()
        // Searching 'фин' hides Japan and leaves Finland, whose pick is saved as its code 'fi'.
        rule.onNodeWithText("Поиск страны").performTextInput("фин")
        rule.onNodeWithText("Япония").assertDoesNotExist()
        rule.onNodeWithText("Финляндия").performClick()
        assertEquals("fi", prefs.getString("selected_server", null))
        assertTrue(prefs.getBoolean("server_changed_reconnect", false))
    }

    @Test
    fun refusedKeyShowsTheErrorAndDeactivationReturnsToTheFreeTier() {
        // Only the activation runs with BackendStandIn; it is closed before the deactivation steps
        // that follow.
        BackendStandIn.start().use {
            show()
            rule.onNodeWithText("XXXX-XXXX-XXXX-XXXX").performScrollTo().performTextInput("abcd1234efgh5678")
            rule.onNodeWithText("Активировать").performScrollTo().performClick()
            until { shown("Ключ не принят") }
        }
        // commit writes synchronously, so refreshPremiumState sees premium and a chosen server,
        // and the screen offers deactivation without any successful activation.
        prefs.edit().putBoolean("is_premium", true).putString("selected_server", "fi").commit()
        vm.refreshPremiumState()
        rule.onNodeWithText("Деактивировать").performScrollTo().performClick()
        until { !prefs.getBoolean("is_premium", true) && shown("Активировать") }
        // Deactivation resets the server to 'auto' and asks for a VPN disconnect through
        // preferences.
        assertEquals("auto", prefs.getString("selected_server", null))
        assertTrue(prefs.getBoolean("vpn_disconnect_requested", false))
    }

    @Test
    fun offeredUpdateIsDownloadedAndHandedToTheInstaller() = BackendStandIn.start().use {
        show()
        rule.onNodeWithText("Проверить обновления").performScrollTo().performClick()
        // The offered version text comes from the backend's update answer.
        until { shown("Доступна версия 0.9.813-iran") }
        rule.onNodeWithText("Скачать и установить").performScrollTo().performClick()
        until { vm.updateState.value == UpdateState.ReadyToInstall }
        rule.onNodeWithText("Установить").performScrollTo().performClick()
        // The recorded start must be a VIEW intent with the APK MIME type, which hands the
        // download to the package installer.
        val intent = shadowOf(graph.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun failedUpdateCheckEndsAsUpToDateAsTheCodeReadsIt() {
        show()
        rule.onNodeWithText("Проверить обновления").performScrollTo().performClick()
        // With no backend the check fails, yet the view model reports it as 'upToDate'.
        until { shown("Установлена последняя версия") }
        assertEquals("upToDate", vm.updateCheckState.value)
    }

    @Test
    fun reportIsSharedAndFixNetworkReturnsToAutomaticChoice() {
        show()
        // A non-default protocol and server are set first, so the reset to AUTO and 'auto' can be
        // seen.
        vm.setProtocol(VpnProtocol.TROJAN)
        vm.setSelectedServer("fi")
        rule.onNodeWithText("Исправить сеть").performScrollTo().performClick()
        assertEquals("AUTO", prefs.getString("protocol", null))
        assertEquals("auto", prefs.getString("selected_server", null))
        rule.onNodeWithText("Отправить отчёт").performScrollTo().performClick()
        // Sharing starts asynchronously; peekNextStartedActivity polls without taking the intent,
        // so the next line can read it.
        until { shadowOf(rule.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("✓").assertExists()
    }

    @Test
    @Config(qualifiers = "+w1000dp-h600dp-land")
    fun wideScreenPutsTheConnectionGroupBesideTheRest() {
        show()
        // Equal tops, with 'Протокол' further left, mean the connection group and the appearance
        // group sit side by side on this 1000dp by 600dp landscape screen.
        val left = rule.onNodeWithText("Протокол").getBoundsInRoot()
        val right = rule.onNodeWithText("Оформление").getBoundsInRoot()
        assertEquals(left.top, right.top)
        assertTrue(left.left < right.left)
    }
}
