package com.talrario.android.ui.screen

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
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
import com.talrario.android.ui.theme.TextSecond as textSecond
import com.talrario.android.ui.viewmodel.HotspotViewModel
import com.talrario.android.ui.viewmodel.MainViewModel
import java.util.Locale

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
    val context = LocalContext.current
    val isHy2OrAuto = currentProtocol == VpnProtocol.HYSTERIA2 || currentProtocol == VpnProtocol.AUTO
    val isAmnezia = currentProtocol == VpnProtocol.AMNEZIAWG
    val isVless = currentProtocol == VpnProtocol.VLESS_REALITY
    val isTrojan = currentProtocol == VpnProtocol.TROJAN
    val isCloak = currentProtocol == VpnProtocol.CLOAK_OPENVPN
    val isConnectedOrConnecting = isConnected || isConnecting
    // All side paddings and spacers come from this value. For example, gap = 1.5 gives 12 dp.
    val innerGap = 8 * gap
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {

        // ── ЛЕВАЯ ЧАСТЬ — иконка, индикаторы и шестерёнка ──
        Column(Modifier.fillMaxHeight().padding(end = innerGap.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceEvenly) {
            // The icon is only visible when connected with no transition in progress. While
            // connecting or disconnecting its alpha is 0.
            val userIconA = if (isConnected && !isConnecting && !isDisconnecting) dimAlpha else 0f
            Box(
                modifier = Modifier
                    .sizeIn(minWidth = layoutConfig.minTouchTarget, minHeight = layoutConfig.minTouchTarget)
                    .focusRequester(userIconFocusRequester)
                    .onFocusChanged { onUserIconFocusChanged(it.isFocused) }
                    .focusable(),
                contentAlignment = Alignment.TopStart
            ) {
                UserIconButton(userIconA, isLoggedIn, onNavigateCabinet)
            }
            // Индикаторы протоколов: горит индикатор текущего протокола;
            // при предупреждении по протоколу он становится красным.
            val ledPulse = rememberInfiniteTransition(label = "ledsL")
            // One transition drives every LED. Alpha goes from 1 to 0.2 in 300 ms and back, so a
            // full cycle takes 600 ms.
            val ledAlphaScalar by ledPulse.animateFloat(
                initialValue = 1f, targetValue = 0.2f,
                animationSpec = infiniteRepeatable(animation = tween(300, easing = androidx.compose.animation.core.LinearEasing), repeatMode = RepeatMode.Reverse), label = "ledConnectL")
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The first LED serves both HYSTERIA2 and AUTO. It gets isConnecting without a
                // protocol check. Red replaces the protocol colour only when hasProtocolWarning
                // and this protocol match. The last argument also requires isConnected.
                IndicatorLed(isConnected && isHy2OrAuto, isConnecting, Color(if (hasProtocolWarning && isHy2OrAuto) 0xFFEF4444 else 0xFF00FF88), glow, 0, ledAlphaScalar, hasProtocolWarning && isHy2OrAuto && isConnected)
                IndicatorLed(isConnected && isAmnezia, isConnecting && isAmnezia, Color(if (hasProtocolWarning && isAmnezia) 0xFFEF4444 else 0xFF6CA3FF), glow, 1, ledAlphaScalar, hasProtocolWarning && isAmnezia && isConnected)
                IndicatorLed(isConnected && isVless, isConnecting && isVless, Color(if (hasProtocolWarning && isVless) 0xFFEF4444 else 0xFF7C4DFF), glow, 2, ledAlphaScalar, hasProtocolWarning && isVless && isConnected)
                IndicatorLed(isConnected && isTrojan, isConnecting && isTrojan, Color(if (hasProtocolWarning && isTrojan) 0xFFEF4444 else 0xFFFF70A0), glow, 3, ledAlphaScalar, hasProtocolWarning && isTrojan && isConnected)
                IndicatorLed(isConnected && isCloak, isConnecting && isCloak, Color(if (hasProtocolWarning && isCloak) 0xFFEF4444 else 0xFFFF9500), glow, 4, ledAlphaScalar, hasProtocolWarning && isCloak && isConnected)
                // These two LEDs are not tied to a protocol, and neither takes a warning flag.
                IndicatorLed(isConnectedOrConnecting && isConnected, isConnecting, Color(0xFFFFD600), glow, 5, ledAlphaScalar)
                IndicatorLed(isConnectedOrConnecting, isConnecting, Color(0xFF00E5FF), glow, 6, ledAlphaScalar)
            }
            // Плавная смена цвета шестерёнки туда и обратно (1250 мс в каждую сторону).
            val gearColorPulse = rememberInfiniteTransition(label = "gearGlowL")
            val gearColorL by gearColorPulse.animateColor(
                initialValue = androidx.compose.ui.graphics.Color(0xFF00D97E),
                targetValue = androidx.compose.ui.graphics.Color(0xFF00FF88),
                animationSpec = infiniteRepeatable(animation = tween(1250, easing = androidx.compose.animation.core.FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
                label = "gearColorL"
            )
            // A fixed 48 dp box gives the gear glyph a full-size tap area.
            Box(Modifier.size(48.dp).clickable { onShowSettings() }, contentAlignment = Alignment.Center) {
                Text("⚙", fontSize = 32.sp, color = gearColorL)
            }
        }

        // ── ЦЕНТР — гигантская кнопка и статус ──
        // weight-колонка на весь рост экрана — SpaceEvenly распределяет содержимое по высоте.
        Column(Modifier.weight(1.0f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.SpaceEvenly) {
            Box(Modifier
                .focusRequester(logoFocusRequester)
                .onFocusChanged { onLogoFocusChanged(it.isFocused) }
                .focusable()
                .border(2.dp, if (isLogoFocused) Color(0xFF00D97E) else Color.Transparent, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center) {
                // The logo uses the same alpha rule as the user icon. It is disabled while double
                // VPN is locked or a protocol switch is running.
                LogoButton(isConnected, isLogoActive, giantW, giantH, if (isConnected && !isConnecting && !isDisconnecting) dimAlpha else 0f,
                    !doubleVpnLocked && !isSwitchingProtocol, scale, {
                        // The tap hint is dismissed before the toggle, so the first tap hides it.
                        // The permission request always asks for AUTO, whatever the current
                        // protocol.
                        onTapHintDismissed()
                        viewModel.toggleVpn { onRequestVpnPermission(VpnProtocol.AUTO) }
                    })
                // The hint shows only while idle, meaning neither connected nor connecting, and
                // only until it has been dismissed.
                if (showTapHint && !tapHintDismissed && !isConnected && !isConnecting) {
                    TapHintOverlay(Modifier.align(Alignment.Center).absoluteOffset(x = 30.dp, y = 56.dp))
                }
            }

            // ── СТАТУС + ТАЙМЕР ──
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // The font scales with the screen. For example, scale = 1.2 gives 20.4 sp.
                Text(statusText, fontSize = (17 * scale).sp, color = statusColor, fontWeight = FontWeight.Medium)
                // The timer appears only in the Connected state and only when the text is not
                // empty.
                if (vpnState is VpnState.Connected && connectionTimer.isNotEmpty()) {
                    Spacer(Modifier.width(innerGap.dp))
                    Text(connectionTimer, fontSize = (16 * scale).sp, color = statusColor.copy(alpha = 0.6f))
                }
            }
        }

        // ── ПРАВАЯ ЧАСТЬ — трафик, план, тумблеры (weight 0.8) ──
        Column(Modifier.weight(0.8f).fillMaxHeight().padding(start = innerGap.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.SpaceEvenly) {
            TrafficBar(trafficState, scale, gap, networkEnvInfo)
            // Название плана под трафиком, по центру.
            val planDisplayName by viewModel.planDisplayName.collectAsState()
            // The plan name shows only for a logged-in user with a non-empty name.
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
                if (showExtras) {
                    // Hotspot state is collected only while extras are shown.
                    val hotspotOn by hotspotVm.isHotspotActive.collectAsState()
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        Text(context.getString(R.string.mobile_hotspot_label), fontSize = (7 * scale).sp, color = if (hotspotOn) Color(0xFF00D97E) else textSecond, fontWeight = FontWeight.SemiBold, textAlign = androidx.compose.ui.text.style.TextAlign.Center, lineHeight = (9 * scale).sp, maxLines = 2)
                        // graphicsLayer scaling only shrinks the drawing to 70%. The switch keeps
                        // its full layout size, so spacing in the row does not change.
                        Switch(checked = hotspotOn, onCheckedChange = { hotspotVm.toggleHotspot() }, modifier = Modifier.graphicsLayer { scaleX = 0.7f; scaleY = 0.7f }, colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF00D97E), checkedTrackColor = Color(0xFF00D97E).copy(alpha = 0.2f), checkedBorderColor = Color(0xFF00D97E), uncheckedThumbColor = Color(0xFFB0B0B0), uncheckedTrackColor = Color.White.copy(alpha = 0.1f), uncheckedBorderColor = Color.White.copy(alpha = 0.25f)))
                        HotspotJoinInfo(hotspotVm, scale)
                    }
                }
                if (showExtras) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        Text(context.getString(R.string.double_vpn_label), fontSize = (7 * scale).sp, color = if (doubleVpnOn) Color(0xFF00D97E) else textSecond, fontWeight = FontWeight.SemiBold, textAlign = androidx.compose.ui.text.style.TextAlign.Center, lineHeight = (9 * scale).sp, maxLines = 2)
                        // The toggle is disabled while doubleVpnLocked. Its permission request
                        // always asks for VLESS_REALITY.
                        Switch(checked = doubleVpnOn, onCheckedChange = { enable -> viewModel.setDoubleVpn(enable) { onRequestVpnPermission(VpnProtocol.VLESS_REALITY) } }, enabled = !doubleVpnLocked, modifier = Modifier.graphicsLayer { scaleX = 0.7f; scaleY = 0.7f }, colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF00D97E), checkedTrackColor = Color(0xFF00D97E).copy(alpha = 0.2f), checkedBorderColor = Color(0xFF00D97E), uncheckedThumbColor = Color(0xFFB0B0B0), uncheckedTrackColor = Color.White.copy(alpha = 0.1f), uncheckedBorderColor = Color.White.copy(alpha = 0.25f)))
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    Text(context.getString(R.string.all_traffic_label), fontSize = (6.5 * scale).sp, color = if (allTrafficOn) Color(0xFF00D97E) else textSecond, fontWeight = FontWeight.SemiBold, textAlign = androidx.compose.ui.text.style.TextAlign.Center, lineHeight = (9 * scale).sp, maxLines = 2)
                    // Switching on never changes the state here; it only opens one of the two
                    // warnings. Switching off calls setAllTraffic(false) directly.
                    Switch(checked = allTrafficOn, onCheckedChange = { enable ->
                        if (enable && !allTrafficOn) {
                            // Включение "Весь трафик" на ru: — показываем отдельное предупреждение
                            val prefs = context.getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
                            // The key is "selected_server" in the "app_settings" preferences. A
                            // missing key or a null value falls back to "auto", which never counts
                            // as Russian.
                            val sel = prefs.getString("selected_server", "auto") ?: "auto"
                            // Only an exact "ru" or a "ru:" prefix counts as Russian. For example
                            // "ru:2" matches, but "russia" does not.
                            val isRu = (sel == "ru" || sel.startsWith("ru:"))
                            if (isRu) onShowRussiaAllTrafficWarning()
                            else onShowAllTrafficWarning()
                        } else {
                            viewModel.setAllTraffic(false) { onRequestVpnPermission(currentProtocol) }
                        }
                    }, modifier = Modifier.graphicsLayer { scaleX = 0.7f; scaleY = 0.7f }, colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF00D97E), checkedTrackColor = Color(0xFF00D97E).copy(alpha = 0.2f), checkedBorderColor = Color(0xFF00D97E), uncheckedThumbColor = Color(0xFFB0B0B0), uncheckedTrackColor = Color.White.copy(alpha = 0.1f), uncheckedBorderColor = Color.White.copy(alpha = 0.25f)))
                }
            }

            // Переключение протокола (не в иранской сборке)
            if (showExtras && !BuildConfig.IS_IRAN_BUILD) {
                // This is null in every state except Connected.
                val connectedProtocol = (vpnState as? VpnState.Connected)?.protocol
                // The button gets a busy flag while connecting or disconnecting.
                ProtocolSwitchButton(currentProtocol, connectedProtocol, isConnecting || isDisconnecting, isSwitchingProtocol, {
                    // The protocol is read from viewModel.currentProtocol when the callback runs,
                    // not from the currentProtocol parameter captured at composition.
                    viewModel.switchProtocol { onRequestVpnPermission(viewModel.currentProtocol.value) }
                })
            }

            // Ввод ключа лицензии для незалогиненного пользователя
            if (!isLoggedIn) {
                // The key entry bar appears only while the user is logged out.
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
                            viewModel.activateLicense(licenseKey)
                        }
                    },
                    Modifier.fillMaxWidth(0.95f)
                )
            }

            ServerInfoRow(vpnState, scale, gap, showServerDetails)
        }
    }
}
