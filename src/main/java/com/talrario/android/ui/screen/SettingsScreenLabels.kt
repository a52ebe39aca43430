/*
 * Holds the settings screen's fixed button labels, placeholders and list items as top-level
 * composable lambdas. Each call site therefore passes the same lambda instance instead of creating
 * a new one on every recomposition. Filled-button labels share one private text style, while the
 * close label and fixNetworkLabel set their own.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.R

// Fixed labels and list items of the settings screen, shared as single lambda instances.

/** Button labels are black on the green buttons. */
@Composable
private fun ButtonLabel(text: String) {
    // The style for every filled-button label: black, 13 sp, semi-bold. fixNetworkLabel writes out
    // the same style inline.
    Text(text, color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** Licence: activate the typed key. */
internal val activateKeyLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel("Активировать")
}

/** Licence: back to the free tier. */
internal val deactivateKeyLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel("Деактивировать")
}

/**
 * Label of the update-check button in the updates section.
 */
internal val checkUpdatesLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel("Проверить обновления")
}

/**
 * Label of the button shown while an update is available; it starts the download and then the
 * installation.
 */
internal val downloadAndInstallLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel("Скачать и установить")
}

/**
 * Label of the button shown once the update state is ReadyToInstall.
 */
internal val installUpdateLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel("Установить")
}

/** Diagnostics: build the report and share it. */
internal val sendReportLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel("Отправить отчёт")
}

/** Header: close the settings. */
internal val closeSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("Закрыть", color = AccentGreen, fontSize = 14.sp)
}

/** Placeholder of the licence key field. */
internal val licenseKeyPlaceholder: @Composable () -> Unit = { Text("XXXX-XXXX-XXXX-XXXX", fontSize = 13.sp) }

/** Placeholder of the server search field. */
internal val countrySearchPlaceholder: @Composable () -> Unit = { Text("Поиск страны", fontSize = 13.sp) }

/** Shown while the installed apps are being read. */
internal val appsLoadingText: @Composable () -> Unit = { Text("Загрузка приложений…", color = TextSecondary, fontSize = 12.sp) }

/** The server list's only row when the search matches nothing. */
internal val noCountryFoundItem: @Composable LazyItemScope.() -> Unit = {
    Text("Ничего не найдено", modifier = Modifier.fillMaxWidth().padding(10.dp), color = TextSecondary, fontSize = 13.sp)
}

/**
 * The RowScope receiver means this can only run inside a row-based content slot, such as a
 * button's.
 */
internal val fixNetworkLabel: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.fix_network), color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
