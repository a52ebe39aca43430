/*
 * Draws a short hint label that fades in and out forever. An infinite transition drives the alpha
 * between 1 and 0.4, and the caller's modifier decides where the label sits.
 */
package com.talrario.android.ui.screen

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A pulsing "tap here" bubble shown next to the logo until the first tap. It takes no taps itself.
 */
@Composable
fun TapHintOverlay(modifier: Modifier = Modifier) {
    // tween(900) combined with RepeatMode.Reverse makes each fade take 900 ms in each direction,
    // so one dim-and-back cycle lasts 1.8 s.
    val a by rememberInfiniteTransition(label = "tapHint").animateFloat(
        initialValue = 1f, targetValue = 0.4f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "tapHintAlpha"
    )
    // Modifier order matters here. alpha comes first, so the dark rounded background fades
    // together with the text, and the padding sits inside that background.
    Text(
        "Нажмите, чтобы подключиться",
        modifier = modifier
            .alpha(a)
            .background(Color(0xCC111111), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color(0xFF00D97E),
        fontSize = 12.sp
    )
}
