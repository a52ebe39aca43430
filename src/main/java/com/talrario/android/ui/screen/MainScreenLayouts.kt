/*
 * Lays out the main VPN screen in two arrangements from state the caller has already computed: a
 * three-column landscape row and a portrait sequence of stacked sections. Both layouts read the
 * plan name and hotspot state from view-model flows. They send taps and switch changes to
 * MainViewModel, HotspotViewModel and caller callbacks. When a view-model action is handed a
 * permission callback and invokes it, the layout forwards a protocol to onRequestVpnPermission.
 * Focusable elements report focus changes through callbacks, and their highlight borders are
 * driven by flags the caller passes back in. The four internal helpers at the end hold the
 * portrait layout's click logic, while the landscape layout writes its handlers inline.
 */
package com.talrario.android.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.BuildConfig
import com.talrario.android.R
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.ui.LayoutConfig
import com.talrario.android.ui.theme.TextSecond
import com.talrario.android.ui.viewmodel.HotspotViewModel
import com.talrario.android.ui.viewmodel.MainViewModel
import java.util.Locale

/**
 * Builds the landscape screen as one full-size row of three columns: an unweighted left column
 * with the user icon, LEDs and gear; a centre column with weight 1 holding the logo, status and
 * timer; and a right column with weight 0.8 holding traffic, plan, switches, protocol button, key
 * entry and server info. The weights split the width left over after the left column is measured.
 * For example, 900dp remaining gives 500dp to the centre and 400dp to the right column.
 */
@Composable
fun LandscapeContent(
    viewModel: MainViewModel, hotspotVm: HotspotViewModel,
    onRequestVpnPermission: (VpnProtocol) -> Unit, onNavigateCabinet: () -> Unit,
    vpnState: VpnState, isConnected: Boolean, isConnecting: Boolean,
    isDisconnecting: Boolean, currentProtocol: VpnProtocol, protocol: VpnProtocol?, isLoggedIn: Boolean,
    showExtras: Boolean, allTrafficOn: Boolean,
    doubleVpnOn: Boolean, doubleVpnLocked: Boolean,
    isSwitchingProtocol: Boolean, showServerDetails: Boolean, hasProtocolWarning: Boolean,
    glow: Double, trafficState: TrafficState, networkEnvInfo: String, scale: Float, gap: Float,
    statusText: String, statusColor: Color, connectionTimer: String,
    dimAlpha: Float, giantW: Float, giantH: Float,
    isLogoActive: Boolean,
    licenseKey: String, activationState: String, snackbarHostState: SnackbarHostState,
    layoutConfig: LayoutConfig,
    logoFocusRequester: FocusRequester, userIconFocusRequester: FocusRequester,
    isLogoFocused: Boolean,
    isUserIconFocused: Boolean,
    showTapHint: Boolean,
    tapHintDismissed: Boolean,
    onShowSettings: () -> Unit,
    onShowAllTrafficWarning: () -> Unit,
    onShowRussiaAllTrafficWarning: () -> Unit,
    onLogoFocusChanged: (Boolean) -> Unit,
    onUserIconFocusChanged: (Boolean) -> Unit,
    onTapHintDismissed: () -> Unit,
    onLicenseKeyChange: (String) -> Unit
) {
    // Used both for string resources and for the SharedPreferences read in the all-traffic switch
    // handler.
    val context = LocalContext.current
    // AUTO shares the first LED with HYSTERIA2, so that indicator lights for either; at most one
    // of these five flags is true because currentProtocol holds a single value.
    val isHy2OrAuto = currentProtocol == VpnProtocol.HYSTERIA2 || currentProtocol == VpnProtocol.AUTO
    val isAmnezia = currentProtocol == VpnProtocol.AMNEZIAWG
    val isVless = currentProtocol == VpnProtocol.VLESS_REALITY
    val isTrojan = currentProtocol == VpnProtocol.TROJAN
    val isCloak = currentProtocol == VpnProtocol.CLOAK_OPENVPN
    // True in both the connected and connecting phases; only the last status LED uses it.
    val isConnectedOrConnecting = isConnected || isConnecting
    // Every horizontal gap in this layout is derived from gap; for example, gap 1.5 gives 12dp
    // between columns and before the timer.
    val innerGap = 8 * gap
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {

        // ── ЛЕВАЯ ЧАСТЬ — иконка, индикаторы и шестерёнка ──
        Column(Modifier.fillMaxHeight().padding(end = innerGap.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceEvenly) {
            // The icon gets dimAlpha only in a steady connected state; while connecting,
            // disconnecting or disconnected it gets 0f.
            val userIconA = if (isConnected && !isConnecting && !isDisconnecting) dimAlpha else 0f
            // sizeIn keeps the box at least layoutConfig.minTouchTarget in both directions even if
            // the icon is smaller. focusRequester and onFocusChanged come before focusable so they
            // refer to the focus target it creates.
            Box(
                modifier = Modifier
                    .sizeIn(minWidth = layoutConfig.minTouchTarget, minHeight = layoutConfig.minTouchTarget)
                    .focusRequester(userIconFocusRequester)
                    .onFocusChanged { onUserIconFocusChanged(it.isFocused) }
                    .focusable(),
                contentAlignment = Alignment.TopStart
            ) {
                // Content is pinned to the top-start corner of the touch box, so any extra size
                // from minTouchTarget falls to the right and below.
                UserIconButton(userIconA, isLoggedIn, onNavigateCabinet)
            }
            // Индикаторы протоколов: горит индикатор текущего протокола;
            // при предупреждении по протоколу он становится красным.
            val ledPulse = rememberInfiniteTransition(label = "ledsL")
            // One transition drives every LED, so any LEDs that blink stay in step: alpha runs
            // from 1 to 0.2 in 300ms and back, which gives a 600ms cycle.
            val ledAlphaScalar by ledPulse.animateFloat(
                initialValue = 1f, targetValue = 0.2f,
                animationSpec = infiniteRepeatable(animation = tween(300, easing = LinearEasing), repeatMode = RepeatMode.Reverse), label = "ledConnectL")
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Each protocol LED receives lit and connecting flags, a colour, glow, a distinct
                // index, the blink alpha and a warning flag. The warning colour applies only while
                // this LED's protocol is current, and the warning flag additionally needs
                // isConnected. For example, with AMNEZIAWG connected and a warning, the second LED
                // gets the warning colour and true, and the others keep their base colours.
                IndicatorLed(isConnected && isHy2OrAuto, isConnecting, Color(if (hasProtocolWarning && isHy2OrAuto) 0xFFEF4444 else 0xFF00FF88), glow, 0, ledAlphaScalar, hasProtocolWarning && isHy2OrAuto && isConnected)
                IndicatorLed(isConnected && isAmnezia, isConnecting && isAmnezia, Color(if (hasProtocolWarning && isAmnezia) 0xFFEF4444 else 0xFF6CA3FF), glow, 1, ledAlphaScalar, hasProtocolWarning && isAmnezia && isConnected)
                IndicatorLed(isConnected && isVless, isConnecting && isVless, Color(if (hasProtocolWarning && isVless) 0xFFEF4444 else 0xFF7C4DFF), glow, 2, ledAlphaScalar, hasProtocolWarning && isVless && isConnected)
                IndicatorLed(isConnected && isTrojan, isConnecting && isTrojan, Color(if (hasProtocolWarning && isTrojan) 0xFFEF4444 else 0xFFFF70A0), glow, 3, ledAlphaScalar, hasProtocolWarning && isTrojan && isConnected)
                IndicatorLed(isConnected && isCloak, isConnecting && isCloak, Color(if (hasProtocolWarning && isCloak) 0xFFEF4444 else 0xFFFF9500), glow, 4, ledAlphaScalar, hasProtocolWarning && isCloak && isConnected)
                // The two status LEDs take no protocol or warning input. Here the lit flag reduces
                // to isConnected, while the next LED is lit whenever the VPN is connected or
                // connecting.
                IndicatorLed(isConnectedOrConnecting && isConnected, isConnecting, Color(0xFFFFD600), glow, 5, ledAlphaScalar)
                IndicatorLed(isConnectedOrConnecting, isConnecting, Color(0xFF00E5FF), glow, 6, ledAlphaScalar)
            }
            // Плавная смена цвета шестерёнки туда и обратно (1250 мс в каждую сторону).
            val gearColorPulse = rememberInfiniteTransition(label = "gearGlowL")
            // The gear colour swings between the two values, spending 1250ms in each direction
            // with FastOutSlowInEasing.
            val gearColorL by gearColorPulse.animateColor(
                initialValue = Color(0xFF00D97E),
                targetValue = Color(0xFF00FF88),
                animationSpec = infiniteRepeatable(animation = tween(1250, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
                label = "gearColorL"
            )
            // A fixed 48dp clickable area opens settings through the caller's callback; in this
            // layout it carries no focus modifiers.
            Box(Modifier.size(48.dp).clickable { onShowSettings() }, contentAlignment = Alignment.Center) {
                Text("⚙", fontSize = 32.sp, color = gearColorL)
            }
        }

        // ── ЦЕНТР — гигантская кнопка и статус ──
        // weight-колонка на весь рост экрана — SpaceEvenly распределяет содержимое по высоте.
        Column(Modifier.weight(1.0f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.SpaceEvenly) {
            // The focus modifiers precede focusable for the same reason as on the user icon. The
            // 2dp border is transparent unless the logo is focused, so the highlight appears
            // without any change in layout.
            Box(Modifier
                .focusRequester(logoFocusRequester)
                .onFocusChanged { onLogoFocusChanged(it.isFocused) }
                .focusable()
                .border(2.dp, if (isLogoFocused) Color(0xFF00D97E) else Color.Transparent, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center) {
                // Width and height arrive separately as giantW and giantH. The alpha follows the
                // same steady-connected rule as the user icon, and the boolean argument is false
                // while double VPN is locked or a protocol switch is running.
                LogoButton(isConnected, isLogoActive, giantW, giantH, if (isConnected && !isConnecting && !isDisconnecting) dimAlpha else 0f,
                    !doubleVpnLocked && !isSwitchingProtocol, scale, {
                        // The hint dismissal is reported before the toggle, so the hint is cleared
                        // on the first tap whatever the toggle does.
                        onTapHintDismissed()
                        // If the view model invokes the permission callback, permission is
                        // requested for AUTO rather than for currentProtocol.
                        viewModel.toggleVpn { onRequestVpnPermission(VpnProtocol.AUTO) }
                    })
                // The hint shows only when it is enabled, not yet dismissed, and the VPN is
                // neither connected nor connecting.
                if (showTapHint && !tapHintDismissed && !isConnected && !isConnecting) {
                    // align centres the hint on the logo, and absoluteOffset then moves it 30dp
                    // right and 56dp down in screen terms, ignoring right-to-left layout
                    // direction.
                    TapHintOverlay(Modifier.align(Alignment.Center).absoluteOffset(x = 30.dp, y = 56.dp))
                }
            }

            // ── СТАТУС + ТАЙМЕР ──
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // Font size scales linearly: scale 1.2 gives 20.4sp.
                Text(statusText, fontSize = (17 * scale).sp, color = statusColor, fontWeight = FontWeight.Medium)
                // The timer appears only when the state is Connected and the string is non-empty;
                // in any other state the row holds the status text alone.
                if (vpnState is VpnState.Connected && connectionTimer.isNotEmpty()) {
                    Spacer(Modifier.width(innerGap.dp))
                    Text(connectionTimer, fontSize = (16 * scale).sp, color = statusColor.copy(alpha = 0.6f))
                }
            }
        }

        // ── ПРАВАЯ ЧАСТЬ — трафик, план, тумблеры (weight 0.8) ──
        Column(Modifier.weight(0.8f).fillMaxHeight().padding(start = innerGap.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.SpaceEvenly) {
            // The traffic bar heads the right column and receives the same scale and gap used
            // throughout.
            TrafficBar(trafficState, scale, gap, networkEnvInfo)
            // Название плана под трафиком, по центру.
            val planDisplayName by viewModel.planDisplayName.collectAsState()
            // collectAsState re-composes this column whenever the plan name flow emits. The name
            // is drawn only for logged-in users whose plan name is non-empty.
            if (isLoggedIn && planDisplayName.isNotEmpty()) {
                Text(
                    planDisplayName,
                    fontSize = (14 * scale).sp,
                    color = Color(0xFF00D97E),
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    textAlign = TextAlign.Center
                )
            }

            // ── МИНИ-ТУМБЛЕРЫ ──
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // The hotspot and double-VPN columns depend on showExtras, but the all-traffic
                // column is always present, so SpaceEvenly spreads either one column or three.
                if (showExtras) {
                    // The flow is collected inside the if, so it is only subscribed while extras
                    // are shown.
                    val hotspotOn by hotspotVm.isHotspotActive.collectAsState()
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        // The label wraps to at most two lines, with lineHeight 9*scale, and turns
                        // green when the hotspot is on.
                        Text(context.getString(R.string.mobile_hotspot_label), fontSize = (7 * scale).sp, color = if (hotspotOn) Color(0xFF00D97E) else TextSecond, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = (9 * scale).sp, maxLines = 2)
                        // The new checked value is ignored and the view model is simply toggled.
                        // The switch shows hotspotOn, so it flips only when that flow emits.
                        // graphicsLayer shrinks only the drawing to 70%; the switch still occupies
                        // its full measured size.
                        Switch(checked = hotspotOn, onCheckedChange = { hotspotVm.toggleHotspot() }, modifier = Modifier.graphicsLayer { scaleX = 0.7f; scaleY = 0.7f }, colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF00D97E), checkedTrackColor = Color(0xFF00D97E).copy(alpha = 0.2f), checkedBorderColor = Color(0xFF00D97E), uncheckedThumbColor = Color(0xFFB0B0B0), uncheckedTrackColor = Color.White.copy(alpha = 0.1f), uncheckedBorderColor = Color.White.copy(alpha = 0.25f)))
                        // Join details for the hotspot are rendered under the switch and scaled
                        // with the rest of the text.
                        HotspotJoinInfo(hotspotVm, scale)
                    }
                }
                if (showExtras) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        Text(context.getString(R.string.double_vpn_label), fontSize = (7 * scale).sp, color = if (doubleVpnOn) Color(0xFF00D97E) else TextSecond, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = (9 * scale).sp, maxLines = 2)
                        // The requested value goes straight to setDoubleVpn, and any permission
                        // request it triggers is for VLESS_REALITY. The switch is disabled while
                        // doubleVpnLocked, the same flag that disables the logo.
                        Switch(checked = doubleVpnOn, onCheckedChange = { enable -> viewModel.setDoubleVpn(enable) { onRequestVpnPermission(VpnProtocol.VLESS_REALITY) } }, enabled = !doubleVpnLocked, modifier = Modifier.graphicsLayer { scaleX = 0.7f; scaleY = 0.7f }, colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF00D97E), checkedTrackColor = Color(0xFF00D97E).copy(alpha = 0.2f), checkedBorderColor = Color(0xFF00D97E), uncheckedThumbColor = Color(0xFFB0B0B0), uncheckedTrackColor = Color.White.copy(alpha = 0.1f), uncheckedBorderColor = Color.White.copy(alpha = 0.25f)))
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    // This label is slightly smaller than the other two, at 6.5*scale.
                    Text(context.getString(R.string.all_traffic_label), fontSize = (6.5 * scale).sp, color = if (allTrafficOn) Color(0xFF00D97E) else TextSecond, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = (9 * scale).sp, maxLines = 2)
                    // checked follows allTrafficOn. Turning the switch on here only opens a prompt
                    // and changes no state, so it stays off until the prompt's outcome updates
                    // allTrafficOn.
                    Switch(checked = allTrafficOn, onCheckedChange = { enable ->
                        if (enable && !allTrafficOn) {
                            // Включение "Весь трафик" на ru: — показываем отдельное предупреждение
                            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                            // The selected server is read from the app_settings preferences, with
                            // "auto" as the default; the elvis also covers the nullable return
                            // type of getString.
                            val sel = prefs.getString("selected_server", "auto") ?: "auto"
                            // This matches only "ru" exactly or values prefixed "ru:". For
                            // example, "ru:2" takes the Russia prompt, while "auto" or "russia"
                            // take the general one.
                            val isRu = (sel == "ru" || sel.startsWith("ru:"))
                            if (isRu) onShowRussiaAllTrafficWarning()
                            else onShowAllTrafficWarning()
                        } else {
                            // Any other change, including turning the switch off, calls
                            // setAllTraffic(false). A permission request it triggers uses the
                            // protocol captured at this composition.
                            viewModel.setAllTraffic(false) { onRequestVpnPermission(currentProtocol) }
                        }
                    }, modifier = Modifier.graphicsLayer { scaleX = 0.7f; scaleY = 0.7f }, colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF00D97E), checkedTrackColor = Color(0xFF00D97E).copy(alpha = 0.2f), checkedBorderColor = Color(0xFF00D97E), uncheckedThumbColor = Color(0xFFB0B0B0), uncheckedTrackColor = Color.White.copy(alpha = 0.1f), uncheckedBorderColor = Color.White.copy(alpha = 0.25f)))
                }
            }

            // Переключение протокола (не в иранской сборке)
            if (showExtras && !BuildConfig.IS_IRAN_BUILD) {
                // This is null unless vpnState is Connected, so the button only learns the live
                // protocol of an established connection.
                val connectedProtocol = (vpnState as? VpnState.Connected)?.protocol
                // The busy argument is true during connect or disconnect, and it is passed
                // separately from isSwitchingProtocol.
                ProtocolSwitchButton(currentProtocol, connectedProtocol, isConnecting || isDisconnecting, isSwitchingProtocol, {
                    // currentProtocol.value is read when the callback runs, not at composition, so
                    // the request uses whatever protocol the view model holds at that moment.
                    viewModel.switchProtocol { onRequestVpnPermission(viewModel.currentProtocol.value) }
                })
            }

            // Ввод ключа лицензии для незалогиненного пользователя
            if (!isLoggedIn) {
                // Key entry is shown only to logged-out users, at 95% of the column width.
                // Locale.ROOT keeps upper-casing independent of the device language. For example,
                // input "ab-12 cd" becomes "AB12CD".
                InlineKeyActivationBar(
                    licenseKey,
                    activationState,
                    snackbarHostState,
                    { raw ->
                        // Только латиница и цифры, в верхнем регистре, не длиннее 24 символов
                        onLicenseKeyChange(raw.replace(Regex("[^A-Za-z0-9]"), "").uppercase(Locale.ROOT).take(24))
                    },
                    {
                        // Активируем только ключ длиной от 8 символов
                        if (licenseKey.length >= 8) {
                            // Shorter keys are ignored without any message; the six-character
                            // "AB12CD" from the example would do nothing here.
                            viewModel.activateLicense(licenseKey)
                        }
                    },
                    Modifier.fillMaxWidth(0.95f)
                )
            }

            // Server info closes the right column, and showServerDetails controls how much of it
            // appears.
            ServerInfoRow(vpnState, scale, gap, showServerDetails)
        }
    }
}

/**
 * Builds the portrait screen by emitting its sections directly into the caller's layout in this
 * order: top bar, traffic bar, plan name, server info, control row, status, protocol button, key
 * entry and the upgrade button. Their stacking therefore depends on that parent. Paid status
 * (isPaid) gates the plan name and key entry here, where the landscape layout uses login state.
 */
@Composable
fun PortraitContent(
    viewModel: MainViewModel,
    hotspotVm: HotspotViewModel,
    onRequestVpnPermission: (VpnProtocol) -> Unit,
    onNavigateCabinet: () -> Unit,
    vpnState: VpnState,
    isConnected: Boolean,
    isConnecting: Boolean,
    isDisconnecting: Boolean,
    currentProtocol: VpnProtocol,
    protocol: VpnProtocol?,
    isPaid: Boolean,
    showExtraControls: Boolean,
    isAllTrafficEnabled: Boolean,
    isDoubleVpnEnabled: Boolean,
    isDoubleVpnSwitching: Boolean,
    isProtocolSwitching: Boolean,
    showServerInfo: Boolean,
    hasConnectionError: Boolean,
    trafficLevel: Double,
    trafficState: TrafficState,
    networkEnvInfo: String,
    fontScale: Float,
    spacingScale: Float,
    statusText: String,
    statusColor: Color,
    connectionTimer: String,
    userIconSize: Float,
    logoScale: Float,
    logoGlowAlpha: Float,
    isLogoActive: Boolean,
    licenseKey: String,
    activationState: String,
    snackbarHostState: SnackbarHostState,
    layoutConfig: LayoutConfig,
    logoFocusRequester: FocusRequester,
    settingsFocusRequester: FocusRequester,
    allTrafficFocusRequester: FocusRequester,
    doubleVpnFocusRequester: FocusRequester,
    userIconFocusRequester: FocusRequester,
    isLogoHighlighted: Boolean,
    isSettingsHighlighted: Boolean,
    isAllTrafficHighlighted: Boolean,
    isDoubleVpnHighlighted: Boolean,
    isUserIconHighlighted: Boolean,
    showTapHint: Boolean,
    isTapHintDismissed: Boolean,
    onShowSettings: () -> Unit,
    onShowAllTrafficWarning: () -> Unit,
    onShowRussiaAllTrafficWarning: () -> Unit,
    onLogoFocusChanged: (Boolean) -> Unit,
    onSettingsFocusChanged: (Boolean) -> Unit,
    onAllTrafficFocusChanged: (Boolean) -> Unit,
    onDoubleVpnFocusChanged: (Boolean) -> Unit,
    onUserIconFocusChanged: (Boolean) -> Unit,
    onTapHintDismissed: () -> Unit,
    onLicenseKeyChange: (String) -> Unit,
) {
    // Used for string resources, for the preferences read in onAllTrafficChanged, and to start the
    // payment intent.
    val context = LocalContext.current

    // === Top Bar with gear, protocol LEDs, and user icon ===
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val gearTransition = rememberInfiniteTransition(label = "gearGlow")
        gearTransition.animateFloat(
            initialValue = 0.3f,
            targetValue = 0.6f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1250, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "gearGlowPulse"
        )
        // The gear colour cycles between the two values over 1250ms in each direction, reversing
        // at each end.
        val gearColor by gearTransition.animateColor(
            initialValue = Color(0xFF00D97E),
            targetValue = Color(0xFF00FF88),
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1250, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "gearColor"
        )

        // size(56dp) is coerced into the minimums set by sizeIn, so the box is 56dp unless
        // minTouchTarget is larger, in which case the minimum wins. The focus modifiers precede
        // focusable so they attach to its focus target.
        Box(
            modifier = Modifier
                .sizeIn(minWidth = layoutConfig.minTouchTarget, minHeight = layoutConfig.minTouchTarget)
                .size(56.dp)
                .focusRequester(settingsFocusRequester)
                .onFocusChanged { onSettingsFocusChanged(it.isFocused) }
                .focusable()
                .clickable { onShowSettings() },
            contentAlignment = Alignment.Center
        ) {
            // The settings control is the single gear glyph, drawn at 40sp in the animated colour.
            Text(
                text = "\u2699",
                color = gearColor,
                fontSize = 40.sp
            )
        }

        // As in landscape, AUTO lights the first LED, and at most one of these five flags is true.
        val isHysteria = currentProtocol == VpnProtocol.HYSTERIA2 || currentProtocol == VpnProtocol.AUTO
        val isAmnezia = currentProtocol == VpnProtocol.AMNEZIAWG
        val isReality = currentProtocol == VpnProtocol.VLESS_REALITY
        val isTrojan = currentProtocol == VpnProtocol.TROJAN
        val isCloak = currentProtocol == VpnProtocol.CLOAK_OPENVPN
        // Only the last status LED uses this combined flag.
        val isActive = isConnected || isConnecting

        // Shared blink alpha for all LEDs while connecting
        val ledAlpha by rememberInfiniteTransition(label = "leds").animateFloat(
            initialValue = 1.0f,
            targetValue = 0.2f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 300, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "ledConnectShared"
        )

        // One LED per protocol, then two status LEDs
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The flags and the error colour apply only when this LED's protocol is current, and
            // the error flag also requires isConnected.
            IndicatorLed(
                isConnected && isHysteria,
                isConnecting && isHysteria,
                Color(if (hasConnectionError && isHysteria) 0xFFEF4444 else 0xFF00FF88),
                trafficLevel,
                0,
                ledAlpha,
                hasConnectionError && isHysteria && isConnected
            )
            IndicatorLed(
                isConnected && isAmnezia,
                isConnecting && isAmnezia,
                Color(if (hasConnectionError && isAmnezia) 0xFFEF4444 else 0xFF6CA3FF),
                trafficLevel,
                1,
                ledAlpha,
                hasConnectionError && isAmnezia && isConnected
            )
            IndicatorLed(
                isConnected && isReality,
                isConnecting && isReality,
                Color(if (hasConnectionError && isReality) 0xFFEF4444 else 0xFF7C4DFF),
                trafficLevel,
                2,
                ledAlpha,
                hasConnectionError && isReality && isConnected
            )
            IndicatorLed(
                isConnected && isTrojan,
                isConnecting && isTrojan,
                Color(if (hasConnectionError && isTrojan) 0xFFEF4444 else 0xFFFF70A0),
                trafficLevel,
                3,
                ledAlpha,
                hasConnectionError && isTrojan && isConnected
            )
            IndicatorLed(
                isConnected && isCloak,
                isConnecting && isCloak,
                Color(if (hasConnectionError && isCloak) 0xFFEF4444 else 0xFFFF9500),
                trafficLevel,
                4,
                ledAlpha,
                hasConnectionError && isCloak && isConnected
            )
            // The status LEDs take no warning flag, so they never show the error colour. This one
            // is lit only when connected, and the next one whenever connected or connecting.
            // Indices 0 to 6 are unique across the row.
            IndicatorLed(
                isConnected,
                isConnecting,
                Color(0xFFFFD600),
                trafficLevel,
                5,
                ledAlpha
            )
            IndicatorLed(
                isActive,
                isConnecting,
                Color(0xFF00E5FF),
                trafficLevel,
                6,
                ledAlpha
            )
        }

        // The user icon box is at least minTouchTarget in size, with an 8dp-rounded border that
        // becomes visible only when isUserIconHighlighted is true.
        Box(
            modifier = Modifier
                .sizeIn(minWidth = layoutConfig.minTouchTarget, minHeight = layoutConfig.minTouchTarget)
                .focusRequester(userIconFocusRequester)
                .onFocusChanged { onUserIconFocusChanged(it.isFocused) }
                .focusable()
                .border(
                    2.dp,
                    if (isUserIconHighlighted) Color(0xFF00D97E) else Color.Transparent,
                    RoundedCornerShape(8.dp)
                )
        ) {
            // The alpha argument is 0f unless connected with no connect or disconnect in progress.
            UserIconButton(
                if (isConnected && !isConnecting && !isDisconnecting) logoGlowAlpha else 0f,
                isPaid,
                onNavigateCabinet
            )
        }
    }

    // Traffic Bar
    TrafficBar(
        trafficState = trafficState,
        fontScale = fontScale,
        spacingScale = spacingScale,
        networkEnvInfo = networkEnvInfo
    )

    // Plan Display Name
    val planDisplayName by viewModel.planDisplayName.collectAsState()
    // The plan name is shown only for paid users with a non-empty name, preceded by a
    // 2*spacingScale dp gap.
    if (isPaid && planDisplayName.isNotEmpty()) {
        Spacer(modifier = Modifier.height((2 * spacingScale).dp))
        Text(
            text = planDisplayName,
            color = Color(0xFF00D97E),
            fontSize = (14 * fontScale).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
    }

    // Server info row
    ServerInfoRow(
        vpnState = vpnState,
        fontScale = fontScale,
        spacingScale = spacingScale,
        showServerInfo = showServerInfo
    )

    // === Left switches, logo button (center), all-traffic switch (right) ===
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The two side columns have weight 0.65 and the logo has weight 1, so the logo gets 1/2.3
        // of the row. For example, 360dp gives about 157dp to the logo and about 102dp to each
        // side.
        Column(
            modifier = Modifier.weight(0.65f),
            verticalArrangement = Arrangement.spacedBy((4 * spacingScale).dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Hotspot state is collected inside the condition, so the flow is only observed while
            // extra controls are shown.
            if (showExtraControls) {
                val isHotspotActive by hotspotVm.isHotspotActive.collectAsState()
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = context.getString(R.string.mobile_hotspot_label),
                        color = if (isHotspotActive) Color(0xFF00D97E) else TextSecond,
                        fontSize = (7 * fontScale).sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = (9 * fontScale).sp,
                        maxLines = 2
                    )
                    // The gap between label and switch is half the spacing scale; spacingScale 2
                    // gives 1dp.
                    Spacer(modifier = Modifier.height((spacingScale * 0.5).dp))
                    // offset draws the switch 6dp higher and graphicsLayer draws it at 70%, but
                    // neither changes the space reserved in the column. The checked value is
                    // ignored and the hotspot is simply toggled.
                    Switch(
                        checked = isHotspotActive,
                        onCheckedChange = { hotspotVm.toggleHotspot() },
                        modifier = Modifier
                            .offset(y = (-6).dp)
                            .graphicsLayer {
                                scaleX = 0.7f
                                scaleY = 0.7f
                            },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color(0xFF00D97E),
                            checkedTrackColor = Color(0xFF00D97E).copy(alpha = 0.2f),
                            checkedBorderColor = Color(0xFF00D97E),
                            uncheckedThumbColor = Color(0xFFB0B0B0),
                            uncheckedTrackColor = Color.White.copy(alpha = 0.1f),
                            uncheckedBorderColor = Color.White.copy(alpha = 0.25f)
                        )
                    )
                    // Join details render below the hotspot switch, scaled by fontScale.
                    HotspotJoinInfo(hotspotVm, fontScale)
                }
            }

            // Double VPN appears only with extra controls, stacked below the hotspot column.
            if (showExtraControls) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = context.getString(R.string.double_vpn_label),
                        modifier = Modifier.wrapContentWidth(),
                        color = if (isDoubleVpnEnabled) Color(0xFF00D97E) else TextSecond,
                        fontSize = (7 * fontScale).sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = (9 * fontScale).sp,
                        maxLines = 2
                    )
                    Spacer(modifier = Modifier.height((spacingScale * 0.5).dp))
                    // The change is delegated to onDoubleVpnChanged. The focus modifiers follow
                    // graphicsLayer, so the highlight border is drawn at the same 70% scale as the
                    // switch. The switch is disabled while isDoubleVpnSwitching, and the disabled
                    // colours are dimmed versions of the normal ones.
                    Switch(
                        checked = isDoubleVpnEnabled,
                        onCheckedChange = { enabled ->
                            onDoubleVpnChanged(viewModel, onRequestVpnPermission, enabled)
                        },
                        modifier = Modifier
                            .offset(y = (-6).dp)
                            .graphicsLayer {
                                scaleX = 0.7f
                                scaleY = 0.7f
                            }
                            .focusRequester(doubleVpnFocusRequester)
                            .onFocusChanged { onDoubleVpnFocusChanged(it.isFocused) }
                            .focusable()
                            .border(
                                2.dp,
                                if (isDoubleVpnHighlighted) Color(0xFF00D97E) else Color.Transparent,
                                RoundedCornerShape(12.dp)
                            ),
                        enabled = !isDoubleVpnSwitching,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color(0xFF00D97E),
                            checkedTrackColor = Color(0xFF00D97E).copy(alpha = 0.2f),
                            checkedBorderColor = Color(0xFF00D97E),
                            uncheckedThumbColor = Color(0xFFB0B0B0),
                            uncheckedTrackColor = Color.White.copy(alpha = 0.1f),
                            uncheckedBorderColor = Color.White.copy(alpha = 0.25f),
                            disabledCheckedThumbColor = Color(0xFF00D97E).copy(alpha = 0.5f),
                            disabledCheckedTrackColor = Color(0xFF00D97E).copy(alpha = 0.1f),
                            disabledCheckedBorderColor = Color(0xFF00D97E).copy(alpha = 0.3f),
                            disabledUncheckedThumbColor = Color(0xFFB0B0B0),
                            disabledUncheckedTrackColor = Color.White.copy(alpha = 0.1f),
                            disabledUncheckedBorderColor = Color.White.copy(alpha = 0.25f)
                        )
                    )
                }
            }
        }

        // weight(1) reserves the slot and wrapContentSize then shrinks the box to the logo and
        // centres it. This keeps the focus border tight around the logo instead of around the
        // whole slot.
        Box(
            modifier = Modifier
                .weight(1f)
                .wrapContentSize()
                .focusRequester(logoFocusRequester)
                .onFocusChanged { onLogoFocusChanged(it.isFocused) }
                .focusable()
                .border(
                    2.dp,
                    if (isLogoHighlighted) Color(0xFF00D97E) else Color.Transparent,
                    RoundedCornerShape(16.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // logoScale is passed for both width and height, so the logo is square here. The
            // boolean argument is false while double VPN or a protocol switch is in progress.
            LogoButton(
                isConnected,
                isLogoActive,
                logoScale,
                logoScale,
                if (isConnected && !isConnecting && !isDisconnecting) logoGlowAlpha else 0f,
                !isDoubleVpnSwitching && !isProtocolSwitching,
                fontScale
            ) {
                // Dismisses the tap hint and then toggles the VPN; see onConnectClick.
                onConnectClick(onTapHintDismissed, viewModel, onRequestVpnPermission)
            }

            // Same visibility rule as in landscape: the hint is shown only when enabled,
            // undismissed, and neither connected nor connecting.
            if (showTapHint && !isTapHintDismissed && !isConnected && !isConnecting) {
                TapHintOverlay(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .absoluteOffset(30.dp, 56.dp)
                )
            }
        }

        // The all-traffic column is always shown, whatever showExtraControls is, so the row keeps
        // its three weighted slots even when the left column is empty.
        Column(
            modifier = Modifier.weight(0.65f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = context.getString(R.string.all_traffic_label),
                color = if (isAllTrafficEnabled) Color(0xFF00D97E) else TextSecond,
                fontSize = (fontScale * 6.5).sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = (9 * fontScale).sp,
                maxLines = 2
            )
            Spacer(modifier = Modifier.height((spacingScale * 0.5).dp))
            // Passes the current state together with the new value to onAllTrafficChanged. This
            // switch has no enabled flag, so it stays interactive during connection changes. Its
            // focus border is drawn scaled, like the double-VPN switch.
            Switch(
                checked = isAllTrafficEnabled,
                onCheckedChange = { enabled ->
                    onAllTrafficChanged(isAllTrafficEnabled, context, onShowRussiaAllTrafficWarning, onShowAllTrafficWarning, viewModel, onRequestVpnPermission, currentProtocol, enabled)
                },
                modifier = Modifier
                    .offset(y = (-6).dp)
                    .graphicsLayer {
                        scaleX = 0.7f
                        scaleY = 0.7f
                    }
                    .focusRequester(allTrafficFocusRequester)
                    .onFocusChanged { onAllTrafficFocusChanged(it.isFocused) }
                    .focusable()
                    .border(
                        2.dp,
                        if (isAllTrafficHighlighted) Color(0xFF00D97E) else Color.Transparent,
                        RoundedCornerShape(12.dp)
                    ),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color(0xFF00D97E),
                    checkedTrackColor = Color(0xFF00D97E).copy(alpha = 0.2f),
                    checkedBorderColor = Color(0xFF00D97E),
                    uncheckedThumbColor = Color(0xFFB0B0B0),
                    uncheckedTrackColor = Color.White.copy(alpha = 0.1f),
                    uncheckedBorderColor = Color.White.copy(alpha = 0.25f)
                )
            )
        }
    }

    // === Connection Status ===
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The status text is sized 17*fontScale, so 1.2 gives 20.4sp.
        Text(
            text = statusText,
            color = statusColor,
            fontSize = (17 * fontScale).sp,
            fontWeight = FontWeight.Medium
        )

        // The timer is shown only for a Connected state with a non-empty string, separated by a
        // gap of 8*spacingScale dp.
        if (vpnState is VpnState.Connected && connectionTimer.isNotEmpty()) {
            Spacer(modifier = Modifier.width((8 * spacingScale).dp))
            Text(
                text = connectionTimer,
                color = statusColor.copy(alpha = 0.6f),
                fontSize = (16 * fontScale).sp
            )
        }
    }

    // === Protocol switch ===
    if (showExtraControls && !BuildConfig.IS_IRAN_BUILD) {
        // Gap of 4*spacingScale dp above the protocol button.
        Spacer(modifier = Modifier.height((4 * spacingScale).dp))
        // The connected protocol is null unless vpnState is Connected. The busy flag is true
        // during connect or disconnect.
        ProtocolSwitchButton(
            currentProtocol,
            (vpnState as? VpnState.Connected)?.protocol,
            isConnecting || isDisconnecting,
            isProtocolSwitching
        ) {
            // The permission protocol is read when the callback fires; see onSwitchProtocol.
            onSwitchProtocol(viewModel, onRequestVpnPermission)
        }
    }

    // === License key activation (free users only) ===
    if (!isPaid) {
        // Shown only for free users, at 85% width. Kotlin's uppercase() without arguments is
        // locale-invariant, so the result matches the landscape filter.
        InlineKeyActivationBar(
            licenseKey,
            activationState,
            snackbarHostState,
            { raw ->
                // Keep only letters and digits, upper-cased, at most 24 characters
                onLicenseKeyChange(raw.replace(Regex("[^A-Za-z0-9]"), "").uppercase().take(24))
            },
            {
                // Same eight-character minimum as landscape; shorter keys are ignored with no
                // feedback.
                if (licenseKey.length >= 8) {
                    viewModel.activateLicense(licenseKey)
                }
            },
            Modifier.fillMaxWidth(0.85f)
        )
    }

    // === Upgrade button with shimmer (free users only) ===
    if (!isPaid) {
        // The upgrade section opens with a gap of 6*spacingScale dp.
        Spacer(modifier = Modifier.height((6 * spacingScale).dp))
        // The shimmer position runs linearly from -1.5 to 2.5 in 3000ms, then jumps back to the
        // start instead of reversing.
        val shimmerX by rememberInfiniteTransition(label = "shimmer").animateFloat(
            initialValue = -1.5f,
            targetValue = 2.5f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 3000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "shimX"
        )
        // clip comes before background and drawBehind, so both the fill and the shimmer are cut to
        // the 8dp rounded corners. The box height is 48*spacingScale dp, and its width follows the
        // text.
        Box(
            modifier = Modifier
                .wrapContentWidth()
                .height((48 * spacingScale).dp)
                .clip(RoundedCornerShape(8.dp))
                .border(2.dp, Color(0xFF00D97E).copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                .background(Color(0xFF00D97E).copy(alpha = 0.08f))
                .clickable {
                    // The payment page is opened with ACTION_VIEW in whatever app handles the
                    // link.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://payments.example/spa/#payments"))
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not
                    // an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                .drawBehind {
                    val width = size.width
                    val height = size.height
                    // Diagonal highlight band sweeping from left to right
                    val startX = shimmerX * (width + height) - height
                    // The gradient runs from (startX, height) to (startX+80, 0), a diagonal band
                    // 80px wide, and its transparent ends clamp outward so only the band shows.
                    // For example, with width 200 and height 48, startX goes from -420 at -1.5
                    // through -48 at 0 to 572 at 2.5, so the band enters from the left and leaves
                    // past the right edge.
                    drawRect(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.3f),
                                Color.Transparent
                            ),
                            start = Offset(startX, height),
                            end = Offset(startX + 2 * 40f, 0f)
                        )
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // The label is padded by 16*spacingScale dp horizontally and 6*spacingScale dp
            // vertically, which sets the button's width.
            Text(
                text = context.getString(R.string.upgrade_button_text),
                modifier = Modifier.padding(
                    horizontal = (16 * spacingScale).dp,
                    vertical = (6 * spacingScale).dp
                ),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = (11 * fontScale).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = (15 * fontScale).sp
            )
        }
        // Both branches end with the same 12*spacingScale dp gap, so the bottom spacing is the
        // same for paid and free users.
        Spacer(modifier = Modifier.height((12 * spacingScale).dp))
    } else {
        Spacer(modifier = Modifier.height((12 * spacingScale).dp))
    }
}

// Double VPN always runs over VLESS Reality, so the protocol is reported as such once the switch is applied.
internal fun onDoubleVpnChanged(
    model: MainViewModel,
    onProtocolChanged: (VpnProtocol) -> Unit,
    enabled: Boolean
) {
    // The requested value is passed through unchanged. Any permission request is made for
    // VLESS_REALITY, whatever the current protocol is.
    model.setDoubleVpn(enabled) {
        onProtocolChanged(VpnProtocol.VLESS_REALITY)
    }
}

/**
 * Runs onClick (the tap-hint dismissal in portrait) before toggling. The permission protocol is
 * read from currentProtocol when the view model invokes the callback.
 */
internal fun onConnectClick(
    onClick: () -> Unit,
    model: MainViewModel,
    onProtocolChanged: (VpnProtocol) -> Unit
) {
    onClick()
    model.toggleVpn {
        onProtocolChanged(model.currentProtocol.value)
    }
}

// Turning "all traffic" on asks first; which prompt is shown depends on whether a Russian server is selected.
internal fun onAllTrafficChanged(
    isAllTrafficEnabled: Boolean,
    context: Context,
    onRuServerSelected: () -> Unit,
    onOtherServerSelected: () -> Unit,
    model: MainViewModel,
    onProtocolChanged: (VpnProtocol) -> Unit,
    protocol: VpnProtocol,
    enabled: Boolean
) {
    // Only a change from off to on opens a prompt, and no state changes here. Every other case,
    // including turning off, goes to the else branch.
    if (enabled && !isAllTrafficEnabled) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val server = prefs.getString("selected_server", "auto") ?: "auto"
        // For example, "ru" or "ru:2" take the Russia prompt, while "auto" (also the default when
        // nothing is stored) takes the general one.
        if (server != "ru" && !server.startsWith("ru:")) {
            onOtherServerSelected()
        } else {
            onRuServerSelected()
        }
    } else {
        // A permission request here uses the protocol argument as captured when the switch was
        // composed.
        model.setAllTraffic(false) {
            onProtocolChanged(protocol)
        }
    }
}

/**
 * The view model switches protocol. If it asks for permission, the protocol is read from
 * currentProtocol at that moment, so it reflects whatever the view model holds by then.
 */
internal fun onSwitchProtocol(
    model: MainViewModel,
    onProtocolChanged: (VpnProtocol) -> Unit
) {
    model.switchProtocol {
        onProtocolChanged(model.currentProtocol.value)
    }
}
