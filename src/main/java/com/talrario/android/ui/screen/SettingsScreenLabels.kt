package com.talrario.android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fixed labels and list items of the settings screen, shared as single lambda instances (see
// ComposableSingletonsSettingsScreenKt.kt).

/** Button labels are black on the green buttons. */
@Composable
private fun ButtonLabel(text: String) {
    Text(text, color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** Licence: activate the typed key. */
internal val SettingsScreenLambdaOne: @Composable RowScope.() -> Unit = {
    ButtonLabel("Активировать")
}

/** Licence: back to the free tier. */
internal val SettingsScreenLambdaTwo: @Composable RowScope.() -> Unit = {
    ButtonLabel("Деактивировать")
}

internal val SettingsScreenLambdaThree: @Composable RowScope.() -> Unit = {
    ButtonLabel("Проверить обновления")
}

internal val SettingsScreenLambdaFour: @Composable RowScope.() -> Unit = {
    ButtonLabel("Скачать и установить")
}

internal val SettingsScreenLambdaFive: @Composable RowScope.() -> Unit = {
    ButtonLabel("Установить")
}

/** Diagnostics: build the report and share it. */
internal val SettingsScreenLambdaSix: @Composable RowScope.() -> Unit = {
    ButtonLabel("Отправить отчёт")
}

/** Header: close the settings. */
internal val SettingsScreenLambdaSeven: @Composable RowScope.() -> Unit = {
    Text("Закрыть", color = AccentGreen, fontSize = 14.sp)
}

/** Placeholder of the licence key field. */
internal val SettingsScreenLambdaEight: @Composable () -> Unit = { Text("XXXX-XXXX-XXXX-XXXX", fontSize = 13.sp) }

/** Placeholder of the server search field. */
internal val SettingsScreenLambdaA: @Composable () -> Unit = { Text("Поиск страны", fontSize = 13.sp) }

/** Shown while the installed apps are being read. */
internal val SettingsScreenLambdaB: @Composable () -> Unit = { Text("Загрузка приложений…", color = TextSecondary, fontSize = 12.sp) }

/** The server list's only row when the search matches nothing. */
internal val SettingsScreenLazyItemLambda: @Composable LazyItemScope.() -> Unit = {
    Text("Ничего не найдено", modifier = Modifier.fillMaxWidth().padding(10.dp), color = TextSecondary, fontSize = 13.sp)
}
