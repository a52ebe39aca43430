/*
 * Generates a diagnostic report and opens the system share chooser for it, reporting the outcome
 * through a caller-owned Compose state.
 */
package com.talrario.android.ui.screen

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.talrario.android.util.DiagnosticReport

internal suspend fun shareDiagnosticReport(context: Context, diagStatus: MutableState<String>) {
    try {
        val file = DiagnosticReport.generate(context)
        // Success is marked before sharing, so a later failure in URI lookup or launch overwrites
        // it with the error text.
        diagStatus.value = "✓"
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the chosen app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(share, "ارسال گزارش"))
    } catch (_: Exception) {
        diagStatus.value = "✗ خطا"
    }
}
