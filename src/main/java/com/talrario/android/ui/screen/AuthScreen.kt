/*
 * Shows whether sign-in tokens are stored and lets the user sign out by clearing them. The state
 * is read from TokenStore once and then held locally, so signing out redraws the screen at once
 * without reading the store again. Signing in is not done here: the screen only points to the
 * account page.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.data.local.TokenStore
import com.talrario.android.ui.theme.Accent
import com.talrario.android.ui.theme.Background
import com.talrario.android.ui.theme.Error
import com.talrario.android.ui.theme.TextPrimary
import com.talrario.android.ui.theme.TextSecond

/**
 * Вход в аккаунт: показывает, сохранены ли токены входа, и даёт выйти (токены стираются).
 * Сам вход идёт через провайдеров в личном кабинете.
 */
@Composable
fun AuthScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the context, so a new store is made only when the context changes.
    val tokenStore = remember(context) { TokenStore(context) }
    // Read once when the screen enters composition; tokens saved elsewhere while it is shown do
    // not update it.
    var signedIn by remember { mutableStateOf(tokenStore.hasTokens()) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .padding(20.dp)
    ) {
        TextButton(onClick = onBack) { Text("← Назад", color = TextSecond) }
        Text("Вход в аккаунт", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(16.dp))
        if (signedIn) {
            Text("Вы вошли в аккаунт.", color = Accent, fontSize = 16.sp)
            // Clears the stored tokens, then flips the local flag so the signed-out text shows
            // without reading the store again.
            TextButton(onClick = {
                tokenStore.clear()
                signedIn = false
            }) { Text("Выйти", color = Error) }
        } else {
            // Shown whenever no tokens are stored, including right after signing out.
            Text("Вы не вошли. Войдите через Google, Яндекс или VK в личном кабинете.", color = TextSecond, fontSize = 16.sp)
        }
    }
}
