/*
 * Renders PortraitContent against a MainViewModel and HotspotViewModel built over Graph, and
 * checks the licence key bar end to end. Typed text is normalised before it reaches the key state,
 * a short key is not sent, and a key the backend refuses shows an error. The key is held in
 * Compose state outside the screen, and PortraitContent updates it through its last callback.
 * activationState from the view model is collected and passed back in on every recomposition.
 */
package com.talrario.android.ui.screen

import android.content.res.Configuration
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talrario.android.data.Graph
import com.talrario.android.data.api.TokenRefresher
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.data.waitFor
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.service.AmneziaWGEngine
import com.talrario.android.service.CloakEngine
import com.talrario.android.service.DeviceSyncManager
import com.talrario.android.service.Hysteria2Engine
import com.talrario.android.service.ServerCache
import com.talrario.android.service.TrafficMonitor
import com.talrario.android.service.VpnHotspotManager
import com.talrario.android.service.XrayEngine
import com.talrario.android.ui.computeLayoutConfig
import com.talrario.android.ui.viewmodel.HotspotViewModel
import com.talrario.android.ui.viewmodel.MainViewModel
import com.talrario.android.util.AppUpdateManager
import com.talrario.android.util.DeviceType
import com.talrario.android.util.NetworkErrorHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandIn

/** The licence key bar as PortraitContent wires it to MainViewModel. */
@RunWith(RobolectricTestRunner::class)
class MainLayoutsKeyBarTest {
    @get:Rule val rule = createComposeRule()
    private val g = Graph()
    /**
     * Shared by MainViewModel and HotspotViewModel, so both work over the same licence cache in
     * the test database.
     */
    private val licenseRepo = LicenseRepository(g.api, g.db.licenseCacheDao())

    @After
    fun tearDown() = g.db.close()

    @Test
    fun keyIsFilteredAShortOneIgnoredAndARefusedOneReported() = BackendStandIn.start().use {
        val c = g.context
        val vm = MainViewModel(Hysteria2Engine(c), XrayEngine(c), AmneziaWGEngine(), CloakEngine(c), TrafficMonitor(g.db.trafficLogDao(), g.api),
            AppUpdateManager(c, g.api), licenseRepo, NetworkErrorHandler(c), g.tokenStore, TokenRefresher(g.api, g.tokenStore),
            DeviceSyncManager(c, g.api), ServerCache(), c)
        val hotspotVm = HotspotViewModel(c, VpnHotspotManager(c, licenseRepo))
        // Kept outside the composable so the test can read what the screen passed on; the last
        // lambda given to PortraitContent writes it.
        var key by mutableStateOf("")
        val f = List(5) { FocusRequester() }
        rule.setContent {
            val activation by vm.activationState.collectAsState()
            Column {
                // The positional values describe a disconnected portrait screen of 360 by 640.
                // TrafficState(0, 100L shl 20, false) means 0 bytes used of 100 × 1,048,576 =
                // 104,857,600.
                PortraitContent(vm, hotspotVm, {}, {}, VpnState.Disconnected, false, false, false, VpnProtocol.AUTO, null,
                    false, false, false, false, false, false, false, false, 0.0, TrafficState(0, 100L shl 20, false), "", 1f, 1f,
                    "Отключено", Color.Gray, "", 0f, 1f, 0f, false, key, activation, remember { SnackbarHostState() },
                    computeLayoutConfig(360, 640, Configuration.ORIENTATION_PORTRAIT, DeviceType.PHONE),
                    f[0], f[1], f[2], f[3], f[4], false, false, false, false, false, false, true,
                    {}, {}, {}, {}, {}, {}, {}, {}, {}, { key = it })
            }
        }
        // Only letters and digits of 'ab-12 cd!efgh5678ijkl9012mnop' survive, upper-cased, which
        // gives 26 characters. The assertion shows they are cut to 24, so the final 'OP' is
        // dropped.
        rule.onNodeWithText("Ключ лицензии").performTextInput("ab-12 cd!efgh5678ijkl9012mnop")
        assertEquals("AB12CDEFGH5678IJKL9012MN", key)

        // The filled field is found by its current text. After clearing, the label shows again and
        // is used to find the field.
        rule.onNodeWithText("AB12CDEFGH5678IJKL9012MN").performTextClearance()
        rule.onNodeWithText("Ключ лицензии").performTextInput("abc1234")
        rule.onNodeWithText("Активировать").performClick()
        // Seven characters are too few, so activationState stays 'idle'.
        assertEquals("idle", vm.activationState.value)

        // Appending gives 'ABC1234EFGH5678IJKL', 19 characters, which is long enough to be sent to
        // the backend.
        rule.onNodeWithText("ABC1234").performTextInput("efgh5678ijkl")
        rule.onNodeWithText("Активировать").performClick()
        // The refusal arrives asynchronously, so the test polls, within waitFor's 30_000 limit,
        // until the error text appears.
        waitFor(30_000) { rule.onAllNodesWithText("Ключ не принят").fetchSemanticsNodes().isNotEmpty() }
    }
}
