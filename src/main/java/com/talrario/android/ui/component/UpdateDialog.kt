/*
 * Shows the update dialog in three phases: offered, downloading and ready to install. All three
 * are derived from progressPercent and readyToInstall, and each user action goes back through a
 * callback. The caller owns all the state and moves the dialog on by passing new values; the
 * button labels come from UpdateDialogLabels.
 */
package com.talrario.android.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Offers a new app version and follows it through download and install.
 *
 * Offered: "Обновить" ([onDownload]) or "Позже" ([onLater]). While [progressPercent] is not null
 * the download runs: a progress bar and "Отмена" ([onCancel]). Once [readyToInstall]:
 * "Установить" ([onInstall]) or "Позже". A failed download or check shows its [error] and offers
 * the download again. Tapping outside counts as "Позже", except during a download, which only
 * "Отмена" stops.
 */
@Composable
fun UpdateDialog(
    version: String,
    changelog: String,
    progressPercent: Int?,
    readyToInstall: Boolean,
    error: String?,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onLater: () -> Unit,
    onCancel: () -> Unit
) {
    // readyToInstall wins over a stale progress value, e.g. 100 with readyToInstall set counts as
    // not downloading.
    val downloading = progressPercent != null && !readyToInstall
    AlertDialog(
        onDismissRequest = { if (!downloading) onLater() },
        title = { Text("Доступна версия $version") },
        text = {
            Column {
                if (changelog.isNotBlank()) Text(changelog)
                // The error shows beside the changelog; since that is not a download state, the
                // download button is offered again.
                if (error != null) Text(error, color = Color(0xFFEF4444))
                if (downloading) {
                    Spacer(Modifier.height(12.dp))
                    // Percent maps onto the bar's 0..1 range, e.g. 45 gives 0.45; the ?: 0 only
                    // satisfies the type, since downloading means the value is not null.
                    LinearProgressIndicator(progress = { (progressPercent ?: 0) / 100f }, modifier = Modifier.fillMaxWidth())
                    Text("Загрузка: $progressPercent%")
                }
            }
        },
        confirmButton = {
            when {
                readyToInstall -> TextButton(onClick = onInstall, content = UpdateDialogLabels.installLabel)
                !downloading -> TextButton(onClick = onDownload, content = UpdateDialogLabels.updateLabel)
            }
        },
        dismissButton = {
            if (downloading) TextButton(onClick = onCancel, content = UpdateDialogLabels.cancelLabel)
            else TextButton(onClick = onLater, content = UpdateDialogLabels.laterLabel)
        }
    )
}
