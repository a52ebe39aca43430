/*
 * Collects the MainViewModel's flows into one snapshot for display. From it the screen derives the
 * status text and colour, the LED glow and a session timer that ticks every second. Everything
 * then goes to the landscape or the portrait content, chosen by the computed layout. Alongside
 * this, a preferences listener reacts to settings written elsewhere, a lifecycle observer
 * re-checks login on resume, a one-shot effect runs auto-connect, and dialogs for the all-traffic
 * warning, the settings and app updates sit over the content. Actions started here that need the
 * VPN permission reach it through onRequestVpnPermission with the view model's current protocol.
 */
package com.talrario.android.ui.screen

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.ui.component.MatrixRainCanvas
import com.talrario.android.ui.component.UpdateDialog
import com.talrario.android.ui.computeLayoutConfig
import com.talrario.android.ui.theme.Accent
import com.talrario.android.ui.theme.Background
import com.talrario.android.ui.theme.Error
import com.talrario.android.ui.theme.TextSecond
import com.talrario.android.ui.viewmodel.HotspotViewModel
import com.talrario.android.ui.viewmodel.MainViewModel
import com.talrario.android.util.AppUpdateManager
import com.talrario.android.util.DeviceTypeDetector
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Главный экран: фон, содержимое для альбомной или портретной раскладки, предупреждения о
 * режиме «Весь трафик», настройки за шестерёнкой и диалог обновления.
 *
 * @param onRequestVpnPermission запрос разрешения VPN и запуск сервиса с протоколом
 * @param onNavigatePlans переход к тарифам (действие снекбара при отказе в ключе)
 * @param onOpenCabinetWeb веб-кабинет (иконка пользователя, после входа)
 * @param onNavigateCabinet кабинет в приложении со входом (иконка пользователя, без входа)
 */
@Composable
fun MainScreen(
    onRequestVpnPermission: (VpnProtocol) -> Unit,
    onNavigatePlans: () -> Unit,
    onOpenCabinetWeb: () -> Unit,
    onNavigateCabinet: () -> Unit,
) {
    // Both view models come from Hilt for the current owner, so they outlive recompositions and
    // configuration changes.
    val viewModel: MainViewModel = hiltViewModel()
    val hotspotVm: HotspotViewModel = hiltViewModel()
    val context = LocalContext.current
    // The preferences are not keyed on context, so the object from the first composition is kept.
    val prefs = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }

    val vpnState by viewModel.vpnState.collectAsState()
    val optimisticState by viewModel.optimisticState.collectAsState()
    val currentProtocol by viewModel.currentProtocol.collectAsState()
    val userSelectedProtocol by viewModel.userSelectedProtocol.collectAsState()
    val isSwitchingProtocol by viewModel.isSwitchingProtocol.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val isPremium by viewModel.isPremium.collectAsState()
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    // A logged-in user's icon opens the web cabinet; otherwise it opens the in-app cabinet with
    // its login.
    val onUserIcon = if (isLoggedIn) onOpenCabinetWeb else onNavigateCabinet
    val allTrafficOn by viewModel.allTrafficEnabled.collectAsState()
    val doubleVpnOn by viewModel.doubleVpnEnabled.collectAsState()
    val tunnelDegraded by viewModel.tunnelDegraded.collectAsState()
    val trafficState by viewModel.trafficState.collectAsState()
    val networkEnvInfo by viewModel.networkEnvInfo.collectAsState()
    val isOffline by viewModel.isOffline.collectAsState()
    val downloadSpeed by viewModel.downloadSpeed.collectAsState()
    val uploadSpeed by viewModel.uploadSpeed.collectAsState()
    val activationState by viewModel.activationState.collectAsState()
    val updateState by viewModel.updateState.collectAsState()

    // The optimistic state covers the moments between a tap and the service's answer.
    val displayState = optimisticState ?: vpnState
    val isConnected = displayState is VpnState.Connected
    val isConnecting = displayState is VpnState.Connecting
    val isDisconnecting = displayState is VpnState.Disconnecting
    // Every state not named here, such as connecting, disconnecting or waiting for network, shows
    // in yellow.
    val statusColor = when (displayState) {
        is VpnState.Connected -> Accent
        is VpnState.Error -> Error
        VpnState.Disconnected -> TextSecond
        else -> Color(0xFFFFD600)
    }
    // LED glow follows the live speed: 20 Mbps in both directions together is full glow.
    val glow = if (isConnected) ((downloadSpeed + uploadSpeed) / 20.0).coerceIn(0.0, 1.0) else 0.0

    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts on each change of display state. The loop tests the state captured at
    // launch, so it ends only when a new state cancels the effect, and `now` then stops advancing.
    LaunchedEffect(displayState) {
        while (displayState is VpnState.Connected) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Elapsed time is measured from the Connected state's session start; for example, a start 65 s
    // ago gives "00:01:05". Any other state gives an empty timer.
    val connectionTimer = (displayState as? VpnState.Connected)?.let { formatConnectionTimer(now - it.sessionStartMs) } ?: ""

    // The key is saved across configuration changes, so a half-typed key survives rotation.
    var licenseKey by rememberSaveable { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }
    // After the key bar's report of a refused key, the plans are offered. The offer outlives the
    // state's return to idle, which ends the bar's report.
    val scope = rememberCoroutineScope()
    // The offer is launched in the composition's scope, not the effect's, so a later state change
    // does not cancel it. It shares the host with the bar's own report and waits its turn there.
    // Only the "Тарифы" action navigates.
    LaunchedEffect(activationState) {
        if (activationState == "error") scope.launch {
            if (snackbarHostState.showSnackbar("Нет ключа? Выберите тариф", actionLabel = "Тарифы") == SnackbarResult.ActionPerformed) {
                onNavigatePlans()
            }
        }
    }

    var showSettings by rememberSaveable { mutableStateOf(false) }
    // null means no dialog; "plain" or "ru" picks the warning text.
    var allTrafficWarning by rememberSaveable { mutableStateOf<String?>(null) }
    var tapHintDismissed by rememberSaveable { mutableStateOf(false) }

    // D-pad focus: the logo takes focus on devices steered by a remote.
    val logoFocus = remember { FocusRequester() }
    val userIconFocus = remember { FocusRequester() }
    val settingsFocus = remember { FocusRequester() }
    val allTrafficFocus = remember { FocusRequester() }
    val doubleVpnFocus = remember { FocusRequester() }
    // Holds the name of the element that has D-pad focus, or an empty string. The content gets a
    // highlight flag only for the focused name, and only on D-pad layouts.
    var focused by remember { mutableStateOf("") }
    // Returns a focus callback for one name. Losing focus clears the name only if it still belongs
    // to this element, so a neighbour's gain that arrives first is not wiped.
    fun onFocus(name: String) = { hasFocus: Boolean -> if (hasFocus) focused = name else if (focused == name) focused = "" }

    // Settings written elsewhere: the background mode, the protocol for the next connect, and the
    // reconnect flags the settings screen raises for a changed server or changed app exclusions. A
    // flag is cleared before acting, so the service's own listener leaves it.
    var bgMode by remember { mutableStateOf(prefs.getString("bg_mode", "matrix") ?: "matrix") }
    fun reconnectOnFlag(p: SharedPreferences, key: String) {
        if (!p.getBoolean(key, false)) return
        // Clearing the flag fires the listener again with the same key. That second call reads
        // false and returns at once, so there is no loop.
        p.edit().putBoolean(key, false).apply()
        // The callback requests permission with the protocol that is current when it runs, not the
        // one current when the flag was seen.
        viewModel.reconnectForServerChange { onRequestVpnPermission(viewModel.currentProtocol.value) }
    }
    DisposableEffect(prefs) {
        // Keys not listed here are ignored; a protocol change only reloads the setting in the view
        // model.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            when (key) {
                "bg_mode" -> bgMode = p.getString(key, "matrix") ?: "matrix"
                "exclusions_changed_reconnect", "server_changed_reconnect" -> reconnectOnFlag(p, key)
                "protocol" -> viewModel.loadProtocolSetting()
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Android keeps preference listeners only as weak references. The disposer's reference
        // keeps this listener alive for as long as the effect stays in composition.
        PrefsListenerDisposer(prefs, listener)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.reverifyLoginOnResume()
        }
        // An already resumed lifecycle replays its earlier events to a new observer, so the login
        // is re-checked once at start as well as on each later resume.
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }

    val configuration = LocalConfiguration.current
    // Device type is detected once. The touchscreen check and the layout are recomputed on every
    // composition from the current configuration.
    val deviceType = remember { DeviceTypeDetector.detect(context) }
    val layoutConfig = computeLayoutConfig(
        configuration.screenWidthDp, configuration.screenHeightDp, configuration.orientation,
        deviceType, DeviceTypeDetector.hasTouchscreen(context)
    )
    // "Автоподключение при запуске" from the settings: once per start, not on each return here.
    var autoConnectDone by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (autoConnectDone) return@LaunchedEffect
        // The flag is marked done before the setting is checked, so a start with auto-connect off
        // also counts as done.
        autoConnectDone = true
        // The state is read directly at launch. Auto-connect runs only from Disconnected, so an
        // error, a connection in progress or one already up is left alone.
        if (prefs.getBoolean("auto_connect", false) && viewModel.vpnState.value == VpnState.Disconnected) {
            viewModel.toggleVpn { onRequestVpnPermission(viewModel.currentProtocol.value) }
        }
    }
    LaunchedEffect(layoutConfig.hasDpad) {
        // requestFocus throws if the requester is not yet attached to a node; runCatching drops
        // that, and focus stays unset.
        if (layoutConfig.hasDpad) runCatching { logoFocus.requestFocus() }
    }
    val onShowAllTrafficWarning = { allTrafficWarning = "plain" }
    val onShowRussiaAllTrafficWarning = { allTrafficWarning = "ru" }

    Box(Modifier.fillMaxSize().background(Background)) {
        // Any bg_mode other than "matrix" draws the dot pattern.
        if (bgMode == "matrix") MatrixRainCanvas(Modifier.fillMaxSize()) else PatternBackground()

        // Short landscape screens leave the server name out of the server line.
        val showServerDetails = !layoutConfig.isCompactHeight
        // Both branches pass the same shared state by position. Only the portrait content receives
        // the focus requesters and flags for settings, all-traffic and double VPN.
        if (layoutConfig.isLandscape) {
            Box(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp)) {
                LandscapeContent(
                    viewModel, hotspotVm, onRequestVpnPermission, onUserIcon,
                    displayState, isConnected, isConnecting, isDisconnecting, currentProtocol, userSelectedProtocol, isLoggedIn,
                    isPremium, allTrafficOn, doubleVpnOn, isProcessing, isSwitchingProtocol, showServerDetails,
                    tunnelDegraded, glow, trafficState, networkEnvInfo ?: "", layoutConfig.scaleY, layoutConfig.scaleX,
                    statusText(displayState, isOffline), statusColor, connectionTimer,
                    0.85f, 1.5f * layoutConfig.scaleX, 1.5f * layoutConfig.scaleY, isConnected || isConnecting,
                    licenseKey, activationState, snackbarHostState, layoutConfig, logoFocus, userIconFocus,
                    focused == "logo" && layoutConfig.hasDpad, focused == "user" && layoutConfig.hasDpad,
                    true, tapHintDismissed,
                    { showSettings = true }, onShowAllTrafficWarning, onShowRussiaAllTrafficWarning,
                    onFocus("logo"), onFocus("user"), { tapHintDismissed = true }, { licenseKey = it }
                )
            }
        } else {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceEvenly
            ) {
                // The width fraction applies only when it is positive, and the maximum width only
                // when one is set; otherwise the column spans the full width.
                Column(
                    Modifier
                        .fillMaxHeight()
                        .then(if (layoutConfig.contentWidthFraction > 0f) Modifier.fillMaxWidth(layoutConfig.contentWidthFraction) else Modifier)
                        .then(layoutConfig.maxContentWidth?.let { Modifier.widthIn(max = it) } ?: Modifier),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.SpaceEvenly
                ) {
                    PortraitContent(
                        viewModel, hotspotVm, onRequestVpnPermission, onUserIcon,
                        displayState, isConnected, isConnecting, isDisconnecting, currentProtocol, userSelectedProtocol,
                        isPremium, isPremium, allTrafficOn, doubleVpnOn, isProcessing, isSwitchingProtocol,
                        showServerDetails, tunnelDegraded, glow, trafficState, networkEnvInfo ?: "",
                        layoutConfig.scaleY, layoutConfig.scaleX, statusText(displayState, isOffline), statusColor, connectionTimer,
                        32f, 1.1f * layoutConfig.scaleY, 0.85f, isConnected || isConnecting,
                        licenseKey, activationState, snackbarHostState, layoutConfig,
                        logoFocus, settingsFocus, allTrafficFocus, doubleVpnFocus, userIconFocus,
                        focused == "logo" && layoutConfig.hasDpad, focused == "settings" && layoutConfig.hasDpad,
                        focused == "allTraffic" && layoutConfig.hasDpad, focused == "doubleVpn" && layoutConfig.hasDpad,
                        focused == "user" && layoutConfig.hasDpad,
                        true, tapHintDismissed,
                        { showSettings = true }, onShowAllTrafficWarning, onShowRussiaAllTrafficWarning,
                        onFocus("logo"), onFocus("settings"), onFocus("allTraffic"), onFocus("doubleVpn"), onFocus("user"),
                        { tapHintDismissed = true }, { licenseKey = it }
                    )
                }
            }
        }

        // A licence activated or deactivated in the settings shows once they close.
        if (showSettings) SettingsScreen(onClose = { showSettings = false; viewModel.refreshLicenseStatus() },
            onDeactivate = viewModel::deactivateLicense)
    }

    // The dialog shows while a warning kind is set. Confirming clears the warning before turning
    // all traffic on, and the permission request runs only if the view model calls back.
    allTrafficWarning?.let { kind ->
        AlertDialog(
            onDismissRequest = { allTrafficWarning = null },
            title = { Text("Весь трафик через VPN") },
            text = {
                Text(
                    if (kind == "ru") "Выбран сервер в России. Весь трафик устройства пойдёт через него, а заблокированные в России сайты и приложения останутся недоступны."
                    else "Весь трафик устройства, включая российские сайты и приложения, пойдёт через VPN. Некоторые из них могут работать медленнее или ограничить доступ."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    allTrafficWarning = null
                    viewModel.setAllTraffic(true) { onRequestVpnPermission(viewModel.currentProtocol.value) }
                }) { Text("Включить") }
            },
            dismissButton = { TextButton(onClick = { allTrafficWarning = null }) { Text("Отмена") } }
        )
    }

    // The offer stays known while it downloads and waits to be installed.
    var updateOffer by remember { mutableStateOf<AppUpdateManager.UpdateState.Available?>(null) }
    // Only Available replaces the offer, so during a later Downloading, ReadyToInstall or Error
    // state the version, changelog, URL and checksum are still at hand.
    LaunchedEffect(updateState) { (updateState as? AppUpdateManager.UpdateState.Available)?.let { updateOffer = it } }
    // Local copies let the delegated state values be smart-cast in the checks below.
    val offer = updateOffer
    val update = updateState
    // The dialog needs a known offer and one of these four states. Any other state hides it, while
    // the offer stays remembered.
    if (offer != null && (update is AppUpdateManager.UpdateState.Available || update is AppUpdateManager.UpdateState.Downloading ||
            update is AppUpdateManager.UpdateState.ReadyToInstall || update is AppUpdateManager.UpdateState.Error)) {
        // Progress is non-null only while downloading, and the message only on Error. "Later" and
        // "cancel" dismiss the update the same way.
        UpdateDialog(
            offer.version, offer.changelog, (update as? AppUpdateManager.UpdateState.Downloading)?.progressPercent,
            update is AppUpdateManager.UpdateState.ReadyToInstall, (update as? AppUpdateManager.UpdateState.Error)?.message,
            onDownload = { viewModel.downloadUpdate(offer.downloadUrl, offer.version, offer.sha256) },
            onInstall = { viewModel.installUpdate() },
            onLater = { viewModel.dismissUpdate() },
            onCancel = { viewModel.dismissUpdate() }
        )
    }
}

/** The status line under the logo for [state]; [offline] matters only while disconnected. */
internal fun statusText(state: VpnState, offline: Boolean): String = when (state) {
    is VpnState.Connected -> "Подключено"
    // Connected and Error are matched by type and the rest as single objects. The when has no
    // else, so every new state needs a branch here.
    VpnState.Connecting -> "Подключение…"
    VpnState.Disconnecting -> "Отключение…"
    VpnState.WaitingForNetwork -> "Ожидание сети…"
    is VpnState.Error -> "Ошибка подключения"
    VpnState.Disconnected -> if (offline) "Нет сети" else "Не подключено"
}

/** Time since connecting as hours, minutes and seconds, e.g. 3725 s → "01:02:05". */
internal fun formatConnectionTimer(elapsedMs: Long): String {
    // Negative elapsed time counts as zero. Hours do not wrap, so 90000 s gives "25:00:00".
    val s = elapsedMs.coerceAtLeast(0) / 1000
    // Locale.ROOT keeps the digits ASCII whatever the device language.
    return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
}

/** The plain background (bg_mode "pattern"): a grid of faint dots. */
@Composable
private fun PatternBackground() {
    Canvas(Modifier.fillMaxSize()) {
        // Dots sit on a 24 dp grid offset by half a step. The first dot is 12 dp from the top and
        // left edges, and the last within one step of the far edges.
        val step = 24.dp.toPx()
        var y = step / 2
        while (y < size.height) {
            var x = step / 2
            while (x < size.width) {
                drawCircle(Accent.copy(alpha = 0.08f), radius = 1.5.dp.toPx(), center = Offset(x, y))
                x += step
            }
            y += step
        }
    }
}
