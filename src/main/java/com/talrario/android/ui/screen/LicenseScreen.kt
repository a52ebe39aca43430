/*
 * Reads the cached licence flags from the "app_settings" preferences. It shows either the plan
 * name or the free-tier notice in a plain padded column.
 */
package com.talrario.android.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.ui.theme.Accent
import com.talrario.android.ui.theme.Background
import com.talrario.android.ui.theme.TextPrimary
import com.talrario.android.ui.theme.TextSecond

/**
 * Состояние лицензии из кэша `app_settings` (`is_premium`, `cached_plan_name`), который пишут
 * активация и проверка лицензии. Возврат назад — системной кнопкой.
 */
@Composable
fun LicenseScreen() {
    val context = LocalContext.current
    // The preferences object is remembered per context, so the same one is reused across
    // recompositions.
    val prefs = remember(context) { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    // These reads are plain calls, not observed state, so a value written while the screen is
    // shown appears only when the screen is composed again.
    val isPremium = prefs.getBoolean("is_premium", false)
    // A missing key and a stored empty name both end up as an empty string here.
    val planName = prefs.getString("cached_plan_name", "").orEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .padding(20.dp)
    ) {
        Text("Лицензия", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(16.dp))
        // An empty plan name falls back to "платный", so a premium user always sees some plan
        // label.
        Text(
            text = if (isPremium) "Тариф: ${planName.ifEmpty { "платный" }}" else "Бесплатный тариф",
            color = if (isPremium) Accent else TextPrimary,
            fontSize = 18.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = if (isPremium) "Лицензия активна." else "Лимит трафика в день. Активируйте ключ или выберите тариф, чтобы снять ограничения.",
            color = TextSecond,
            fontSize = 14.sp
        )
    }
}
