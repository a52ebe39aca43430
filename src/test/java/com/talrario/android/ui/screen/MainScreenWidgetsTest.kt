/*
 * Composes single main-screen widgets on their own. Their inputs sit in mutableStateOf, so a test
 * can change them and let Compose recompose before the next check. Each test asserts the text a
 * widget shows for a given state, whether it is enabled, and which callbacks fire in which order.
 */
package com.talrario.android.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.ui.component.UpdateDialog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenWidgetsTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun protocolButtonNamesConnectedProtocolElseChosenOneAndIsLockedWhileSwitching() {
        var connected by mutableStateOf<VpnProtocol?>(VpnProtocol.VLESS_REALITY)
        var switching by mutableStateOf(false)
        var clicks = 0
        // The button names the connected protocol while there is one, and the chosen one (AUTO
        // here) once connected is null.
        rule.setContent { ProtocolSwitchButton(VpnProtocol.AUTO, connected, false, switching) { clicks++ } }
        // This click counts once. After switching becomes true the button reads as in progress and
        // is disabled, so clicks stays at 1.
        rule.onNodeWithText("Протокол: VLESS").performClick()
        connected = null
        rule.onNodeWithText("Протокол: АВТО").assertExists()
        switching = true
        rule.onNodeWithText("Смена протокола…").assertIsNotEnabled()
        assertEquals(1, clicks)
    }

    @Test
    fun keyBarPassesTypedTextReportsRefusalAndLocksWhileLoading() {
        var state by mutableStateOf("idle")
        val typed = mutableListOf<String>()
        // typed receives the raw 'ab-12', so this bar passes text on unchanged; the filtering and
        // upper-casing seen through PortraitContent happen outside it.
        rule.setContent { InlineKeyActivationBar("", state, SnackbarHostState(), { typed += it }, {}) }
        rule.onNodeWithText("Ключ лицензии").performTextInput("ab-12")
        assertEquals(listOf("ab-12"), typed)
        state = "loading"
        // While the state is 'loading' the button shows '…' and is disabled.
        rule.onNodeWithText("…").assertIsNotEnabled()
        state = "error"
        rule.onNodeWithText("Ключ не принят").assertExists()
    }

    @Test
    fun serverRowShowsProtocolAndServerOnlyWhileConnected() {
        var vpn by mutableStateOf<VpnState>(VpnState.Connected(VpnProtocol.HYSTERIA2, "Helsinki"))
        // While Connected, the row shows the protocol's short name and the server. In Connecting,
        // neither appears.
        rule.setContent { ServerInfoRow(vpn, 1f, 1f, true) }
        rule.onNodeWithText("HY2 · Helsinki").assertExists()
        vpn = VpnState.Connecting
        rule.onNodeWithText("HY2", substring = true).assertDoesNotExist()
    }

    @Test
    fun trafficBarShowsUsedAgainstLimitAndInfinityForPaidPlans() {
        var traffic by mutableStateOf(TrafficState(12L shl 20, 100L shl 20, false))
        rule.setContent { TrafficBar(traffic, 1f, 1f, "RU · Москва") }
        // 12L shl 20 is 12 × 1,048,576 bytes and shows as 12.0 MB, so MB here means 2^20 bytes.
        rule.onNodeWithText("12.0 MB / 100.0 MB").assertExists()
        rule.onNodeWithText("RU · Москва").assertExists()
        // A limit of Long.MAX_VALUE with the third flag true renders as ∞ instead of a number.
        traffic = TrafficState(12L shl 20, Long.MAX_VALUE, true)
        rule.onNodeWithText("12.0 MB / ∞").assertExists()
    }

    @Test
    fun updateDialogOffersDownloadThenCancelThenInstall() {
        var progress by mutableStateOf<Int?>(null)
        var ready by mutableStateOf(false)
        val calls = mutableListOf<String>()
        rule.setContent {
            // Each callback appends its own name, so the final assertion checks both which ones
            // fired and their order.
            UpdateDialog("1.2", "Исправления", progress, ready, null,
                { calls += "download" }, { calls += "install" }, { calls += "later" }, { calls += "cancel" })
        }
        rule.onNodeWithText("Обновить").performClick()
        progress = 40
        // Once progress is set, the download button gives way to a cancel button.
        rule.onNodeWithText("Обновить").assertDoesNotExist()
        rule.onNodeWithText("Отмена").performClick()
        ready = true
        rule.onNodeWithText("Установить").performClick()
        assertEquals(listOf("download", "cancel", "install"), calls)
    }
}
