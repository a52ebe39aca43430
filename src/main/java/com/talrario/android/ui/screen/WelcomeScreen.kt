/*
 * Shows a first-run welcome page: a close button at the top, a centred title and pitch, and two
 * actions at the bottom. The screen keeps no state of its own. Both dismiss actions call onShown,
 * and the filled purchase button calls onSkip, so the caller decides where each one leads.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.ui.theme.Accent
import com.talrario.android.ui.theme.Background
import com.talrario.android.ui.theme.OnAccent
import com.talrario.android.ui.theme.TextPrimary
import com.talrario.android.ui.theme.TextSecond

/**
 * Экран приветствия при первом запуске. Закрытие (✕) и «Не сейчас» вызывают [onShown]
 * (дальше главный экран), покупка подписки вызывает [onSkip] (дальше тарифы).
 */
@Composable
fun WelcomeScreen(
    onShown: () -> Unit,
    onSkip: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .padding(24.dp)
    ) {
        // Arrangement.End puts the close button at the trailing edge, which is the left edge in
        // right-to-left locales.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onShown, content = welcomeCloseLabel)
        }
        // This weighted spacer and the one below the pitch split the free height equally. Together
        // they centre the text block vertically between the close row and the buttons.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = "Добро пожаловать в TALRARIO VPN",
            modifier = Modifier.fillMaxWidth(),
            color = TextPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "Быстрый и защищённый доступ к интернету. С подпиской — без лимита трафика и на нескольких устройствах.",
            modifier = Modifier.fillMaxWidth(),
            color = TextSecond,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.weight(1f))
        // The purchase button uses the theme's Accent as its fill and OnAccent as its content
        // colour, so its label takes OnAccent.
        Button(
            onClick = onSkip,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = OnAccent),
            content = welcomePurchaseLabel
        )
        // A second exit at the bottom, with the same onShown as the close button.
        TextButton(onClick = onShown, modifier = Modifier.fillMaxWidth(), content = welcomeNotNowLabel)
    }
}
