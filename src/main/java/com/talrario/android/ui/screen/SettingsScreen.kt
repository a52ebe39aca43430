/*
 * Builds the scrollable settings screen from two view models. The settings flow and the hotspot
 * flag are collected once at the top and passed down as State objects, so each group reads .value
 * and recomposes when it changes. Controls never store settings themselves; every change goes back
 * through a view-model call such as setProtocol, setSelectedServer or activateLicense. The outer
 * column owns the only vertical ScrollState, and it is also handed to the app group so the
 * diagnostics action can scroll to the end. The layout mode decides whether the two groups sit
 * side by side or stacked.
 */
package com.talrario.android.ui.screen

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.talrario.android.R
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.ui.SettingsLayoutMode
import com.talrario.android.ui.computeSettingsLayoutMode
import com.talrario.android.ui.theme.Background
import com.talrario.android.ui.theme.TextPrimary
import com.talrario.android.ui.viewmodel.AppSettings
import com.talrario.android.ui.viewmodel.HotspotViewModel
import com.talrario.android.ui.viewmodel.SettingsViewModel
import com.talrario.android.util.AppUpdateManager
import kotlinx.coroutines.launch

/**
 * The settings screen the main screen opens with its gear (onShowSettings); [onClose] (or Back)
 * closes it. A server picked here is stored with `server_changed_reconnect`, which the main screen
 * turns into a reconnect while connected. [onDeactivate] runs once the licence is deactivated here.
 *
 * Laid out by [computeSettingsLayoutMode]: SIDE_PANEL puts the connection group beside the rest,
 * SINGLE_COLUMN stacks them, COMPACT_SCROLL stacks them with less padding.
 */
@Composable
fun SettingsScreen(
    onClose: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
    hotspotViewModel: HotspotViewModel = hiltViewModel(),
    onDeactivate: () -> Unit = {},
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // This is recomputed from the current configuration on each recomposition. Rotating or
    // resizing the window therefore switches between the side-panel, single-column and compact
    // layouts without any extra code.
    val mode = computeSettingsLayoutMode(configuration.screenWidthDp, configuration.screenHeightDp, configuration.orientation)
    // Collected here rather than inside each group. Both groups receive the State wrapper, not a
    // snapshot value, so a change made in one group is seen by the other on the next
    // recomposition.
    val settings = viewModel.settings.collectAsState()
    val hotspotActive = hotspotViewModel.isHotspotActive.collectAsState()
    // One scroll state covers the whole screen. The inner side-panel columns do not scroll on
    // their own, so in SIDE_PANEL mode the taller of the two groups sets the scroll length.
    val scrollState = rememberScrollState()
    // COMPACT_SCROLL cuts the outer padding from 20 dp to 8 dp. SIDE_PANEL and SINGLE_COLUMN both
    // keep 20 dp.
    val pad = if (mode == SettingsLayoutMode.COMPACT_SCROLL) 8.dp else 20.dp
    // Back goes through the same onClose as the header button, so both exits close the screen the
    // same way.
    BackHandler(onBack = onClose)
    // The licence may have changed on the main screen since this view model read it.
    LaunchedEffect(Unit) { viewModel.refreshPremiumState() }

    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // framing a fixed viewport.
    Column(Modifier.fillMaxSize().background(Background).verticalScroll(scrollState).padding(pad)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width left over, which pushes the close button to
            // the row's end.
            Text("Настройки", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onClose, content = closeSettingsLabel)
        }
        // In SIDE_PANEL mode each group gets half the width through equal weights. The other modes
        // call the same two groups one after the other, so both branches must be kept passing the
        // same arguments.
        if (mode == SettingsLayoutMode.SIDE_PANEL) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Column(Modifier.weight(1f)) { ConnectionGroup(viewModel, settings, hotspotViewModel, hotspotActive, context) }
                Column(Modifier.weight(1f)) { AppGroup(viewModel, settings, context, scrollState, onDeactivate) }
            }
        } else {
            ConnectionGroup(viewModel, settings, hotspotViewModel, hotspotActive, context)
            AppGroup(viewModel, settings, context, scrollState, onDeactivate)
        }
    }
}

/**
 * Connection settings. The group emits its children straight into the caller's column and has no
 * container of its own, so it stacks inside whichever parent column it is placed in.
 */
@Composable
private fun ConnectionGroup(
    viewModel: SettingsViewModel,
    settings: State<AppSettings>,
    hotspotViewModel: HotspotViewModel,
    hotspotActive: State<Boolean>,
    context: Context
) {
    SectionTitle("Протокол")
    // The protocol buttons scroll sideways so every VpnProtocol entry fits, even on narrow
    // screens. A new enum entry appears here without any change to this code.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        VpnProtocol.entries.forEach { p ->
            val picked = settings.value.selectedProtocol == p
            // The chosen protocol is marked by an accent-coloured border and accent text; the
            // others use the secondary colour, with their border at 40% opacity. Tapping the
            // already chosen protocol calls setProtocol again with the same value.
            OutlinedButton(
                onClick = { viewModel.setProtocol(p) },
                border = BorderStroke(1.dp, if (picked) AccentGreen else TextSecondary.copy(alpha = 0.4f)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = if (picked) AccentGreen else TextSecondary)
            ) { Text(protocolLabel(p), fontSize = 12.sp) }
        }
    }
    SectionTitle("Сервер")
    // The picker receives only the selected server code, read from the current settings value, so
    // it recomposes whenever settings change.
    ServerPicker(viewModel, settings.value.selectedServer)
    SettingRow("Раздельное туннелирование") { SplitTunnelingSwitch(viewModel, settings) }
    // The excluded-apps list exists only while split tunnelling is on. Turning it off removes the
    // list from the composition, but this code does not clear the exclusions held by the view
    // model.
    if (settings.value.splitTunnelingEnabled) ExcludedApps(viewModel)
    SettingRow("Постоянный VPN") { AlwaysOnSwitch(viewModel, settings) }
    SettingRow("Блокировка трафика без VPN") { KillSwitchSwitch(viewModel, settings) }
    SettingRow("Автоподключение при запуске") { SettingsAutoConnectSwitch(viewModel, settings) }
    // This label is read from string resources, while the other row labels are literal text.
    SettingRow(stringResource(R.string.mobile_hotspot_label)) { SettingsHotspotSwitch(hotspotViewModel, context, hotspotActive) }
    HotspotJoinInfo(hotspotViewModel, 1.5f)
}

/**
 * Appearance, language, licence, updates, diagnostics and the network reset. The screen's
 * ScrollState is passed in only so the diagnostics action can scroll to the bottom after sharing.
 */
@Composable
private fun AppGroup(viewModel: SettingsViewModel, settings: State<AppSettings>, context: Context, scrollState: ScrollState, onDeactivate: () -> Unit) {
    SectionTitle("Оформление")
    SettingRow("Фон: узор вместо матрицы") { SettingsBgModeSwitch(viewModel, settings) }
    SettingRow("Альбомная ориентация") { SettingsForceLandscapeSwitch(viewModel, context, settings) }
    SectionTitle("Язык")
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each language is a pair of tag and native name. The tag is both what setLanguage
        // receives and what settings.language is compared with to highlight the current choice.
        listOf("ru" to "Русский", "en" to "English", "fa" to "فارسی").forEach { (tag, name) ->
            TextButton(onClick = { viewModel.setLanguage(tag) }) {
                Text(name, color = if (settings.value.language == tag) AccentGreen else TextSecondary)
            }
        }
    }
    // The licence and update sections collect their own flows from the view model, so they do not
    // use the settings State passed to this group.
    LicenseSection(viewModel, onDeactivate)
    UpdateSection(viewModel)

    SectionTitle("Диагностика")
    // This scope is tied to the composition. Leaving the screen cancels a report share that is
    // still running.
    val scope = rememberCoroutineScope()
    // An empty string means no status is shown. The tap sets the status to "…", and the state
    // object itself is handed to shareDiagnosticReport, which can therefore change the status
    // text.
    val diagStatus = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = {
                diagStatus.value = "…"
                scope.launch {
                    // Scrolling waits until shareDiagnosticReport returns, so the status line next
                    // to the button is brought into view once the share step has finished.
                    shareDiagnosticReport(context, diagStatus)
                    scrollToBottom(scrollState)
                }
            },
            colors = greenButton(),
            content = sendReportLabel
        )
        Text(diagStatus.value, color = TextSecondary, fontSize = 13.sp)
    }
    // Back to automatic protocol and server choice; a changed server makes the main screen
    // reconnect.
    Button(
        onClick = {
            viewModel.setProtocol(VpnProtocol.AUTO)
            viewModel.setSelectedServer("auto")
        },
        colors = greenButton(),
        content = fixNetworkLabel
    )
}

/**
 * A collapsible country list. The header row shows the current choice and toggles the list open or
 * closed. The open list is filtered by a search field, and tapping an item hands the chosen code
 * to setSelectedServer.
 */
@Composable
private fun ServerPicker(viewModel: SettingsViewModel, selectedServer: String) {
    val locations by viewModel.serverLocations.collectAsState()
    val realCountryCodes by viewModel.realCountryCodes.collectAsState()
    // The open flag and the query are held only in this composition. They start out closed and
    // empty each time the picker enters the composition.
    val expanded = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    // The country list is rebuilt only when either flow emits a new value, not on every keystroke
    // of the search.
    val countries = remember(locations, realCountryCodes) { displayCountries(locations, realCountryCodes) }
    // A selected code that has no entry in the list still shows: the code itself becomes the
    // label, next to a globe flag.
    val current = countries.firstOrNull { it.code == selectedServer } ?: DisplayCountry(selectedServer, "🌐", selectedServer)
    Row(
        Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(current.flag, fontSize = 16.sp)
        Spacer(Modifier.width(10.dp))
        Text(current.label, color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(if (expanded.value) "▲" else "▼", color = TextSecondary)
    }
    if (expanded.value) {
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = countrySearchPlaceholder,
            singleLine = true
        )
        // The query is trimmed so surrounding spaces do not stop a match. An empty query keeps
        // every country.
        val q = searchQuery.value.trim()
        // The match is case-insensitive and checks both the label and the code. For example,
        // typing "FI" keeps any entry whose label or code contains "fi".
        val shown = countries.filter { q.isEmpty() || it.label.contains(q, ignoreCase = true) || it.code.contains(q, ignoreCase = true) }
        // heightIn caps the list at 240 dp. A LazyColumn inside a vertically scrolling column
        // needs a bounded height; without one, Compose throws at measure time.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
            // Each item gets the whole filtered list and its index, together with the setter and
            // the expanded and query states.
            items(shown.size) { index ->
                ServerDropdownItem(shown, index, selectedServer, { viewModel.setSelectedServer(it) }, expanded, searchQuery)
            }
            // The hint row is added only when no country matches, so an unmatched query shows one
            // line instead of an empty box.
            if (shown.isEmpty()) item(content = noCountryFoundItem)
        }
    }
}

/**
 * A checklist of installed apps. Membership of a package in the excluded set decides whether its
 * checkbox is ticked.
 */
@Composable
private fun ExcludedApps(viewModel: SettingsViewModel) {
    val apps by viewModel.installedApps.collectAsState()
    val excluded by viewModel.excludedApps.collectAsState()
    val loading by viewModel.appsLoading.collectAsState()
    Text("Приложения вне VPN", color = TextSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    // The loading hint sits above the list instead of replacing it, so any apps already loaded
    // stay visible.
    if (loading) appsLoadingText()
    // Capped at 240 dp, the same as the server list, because this list is also nested in the
    // scrolling screen.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
        items(apps.size) { i ->
            val app = apps[i]
            // The whole row and the checkbox both make the same toggleAppExclusion call for the
            // package, so tapping either one has the same effect.
            Row(
                Modifier.fillMaxWidth().clickable { viewModel.toggleAppExclusion(app.packageName) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = app.packageName in excluded,
                    onCheckedChange = { viewModel.toggleAppExclusion(app.packageName) },
                    colors = CheckboxDefaults.colors(checkedColor = AccentGreen)
                )
                Text(app.label, color = TextPrimary, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Shows either the active paid state with a deactivate button, or a key field with an activate
 * button. Below that comes a status line driven by the activationState strings.
 */
@Composable
private fun LicenseSection(viewModel: SettingsViewModel, onDeactivate: () -> Unit) {
    val isPremium by viewModel.isPremium.collectAsState()
    val activationState by viewModel.activationState.collectAsState()
    SectionTitle("Лицензия")
    if (isPremium) {
        Text("Платный тариф активен", color = AccentGreen, fontSize = 13.sp)
        Button(onClick = { viewModel.deactivateLicense(onDeactivate) }, colors = greenButton(), content = deactivateKeyLabel)
    } else {
        // The typed key exists only inside this branch. Once isPremium becomes true, the branch
        // leaves the composition and the key is forgotten.
        var key by remember { mutableStateOf("") }
        OutlinedTextField(
            value = key,
            onValueChange = { key = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = licenseKeyPlaceholder,
            singleLine = true
        )
        // The button is disabled while activationState is "loading", so a second check cannot
        // start while one is running. The key is sent exactly as typed, without trimming.
        Button(
            onClick = { viewModel.activateLicense(key) },
            enabled = activationState != "loading",
            colors = greenButton(),
            content = activateKeyLabel
        )
    }
    // Maps the view model's state strings to text. Any other value gives an empty string, and then
    // no line is drawn.
    val status = when (activationState) {
        "loading" -> "Проверка ключа…"
        "success" -> "Ключ активирован"
        "error" -> "Ключ не принят"
        else -> ""
    }
    // Only "error" uses the error colour; "loading" and "success" use the secondary text colour.
    if (status.isNotEmpty()) Text(status, color = if (activationState == "error") Color(0xFFEF4444) else TextSecondary, fontSize = 13.sp)
}

/**
 * Two separate flows drive this section. updateCheckState covers the check request, and
 * updateState covers an offered update and its download; each adds its own lines.
 */
@Composable
private fun UpdateSection(viewModel: SettingsViewModel) {
    val checkState by viewModel.updateCheckState.collectAsState()
    val updateState by viewModel.updateState.collectAsState()
    SectionTitle("Обновления")
    // The button is disabled while checkState is "checking", so checks cannot overlap.
    Button(onClick = { viewModel.checkForUpdate() }, enabled = checkState != "checking", colors = greenButton(), content = checkUpdatesLabel)
    val checkText = when (checkState) {
        "checking" -> "Проверка…"
        "upToDate" -> "Установлена последняя версия"
        "error" -> "Не удалось проверить обновления"
        else -> ""
    }
    if (checkText.isNotEmpty()) Text(checkText, color = TextSecondary, fontSize = 13.sp)
    // Binding updateState to u lets the smart casts in each branch read version, downloadUrl,
    // sha256, progressPercent and message.
    when (val u = updateState) {
        is AppUpdateManager.UpdateState.Available -> {
            Text("Доступна версия ${u.version}", color = AccentGreen, fontSize = 13.sp)
            // The URL, version and sha256 of the offered update are passed together in one call.
            Button(onClick = { viewModel.downloadAndInstallUpdate(u.downloadUrl, u.version, u.sha256) }, colors = greenButton(), content = downloadAndInstallLabel)
        }
        is AppUpdateManager.UpdateState.Downloading -> Text("Загрузка: ${u.progressPercent}%", color = TextSecondary, fontSize = 13.sp)
        // ReadyToInstall is matched by equality rather than by an is check, and installUpdate
        // takes no arguments.
        AppUpdateManager.UpdateState.ReadyToInstall ->
            Button(onClick = { viewModel.installUpdate() }, colors = greenButton(), content = installUpdateLabel)
        is AppUpdateManager.UpdateState.Error -> Text(u.message, color = Color(0xFFEF4444), fontSize = 13.sp)
        else -> {}
    }
}

/**
 * Adds 16 dp above the title and 6 dp below it, so the gap between sections comes from the spacer
 * in front of each title.
 */
@Composable
private fun SectionTitle(text: String) {
    Spacer(Modifier.height(16.dp))
    Text(text, color = AccentGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun SettingRow(label: String, control: @Composable () -> Unit) {
    // One semantics node per row, so the label names its switch for accessibility services.
    Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
        // The weighted label is measured after the control, so it gets the width the control
        // leaves and the control stays at the row's end.
        Text(label, color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        control()
    }
}

/**
 * Colours shared by the filled buttons. The black content colour matches the black button labels.
 */
@Composable
private fun greenButton() = ButtonDefaults.buttonColors(containerColor = AccentGreen, contentColor = Color.Black)
