/*
 * Draws the connect button as a circle that can pulse, with a green halo behind it and the product
 * word centred on top. Size, halo opacity, pulse and text scale all come from the caller. The
 * button holds no state of its own except the running pulse animation.
 */
package com.talrario.android.ui.screen

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Size of the logo at width = height = 1. */
private const val LOGO_BASE_DP = 120f

/**
 * The connect/disconnect button in the middle of the main screen. The logo art is a plain
 * placeholder: one solid circle, green when connected, grey otherwise.
 *
 * [width] and [height] scale the 120 dp base size; [glowAlpha] is the green halo shown when
 * connected (the layouts pass 0 otherwise); [isActive] makes the circle pulse; [scale] scales the
 * word on it. Taps reach [onClick] only when [enabled].
 */
@Composable
fun LogoButton(
    isConnected: Boolean,
    isActive: Boolean,
    width: Float,
    height: Float,
    glowAlpha: Float,
    enabled: Boolean,
    scale: Float,
    onClick: () -> Unit
) {
    // The infinite transition runs whenever the button is composed, fading from 1 to 0.6 over 700
    // ms and back. Its value is only applied while isActive.
    val pulse by rememberInfiniteTransition(label = "logoPulse").animateFloat(
        initialValue = 1f, targetValue = 0.6f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "logoPulseAlpha"
    )
    // Width and height scale the 120 dp base separately, so width 1.5 with height 1 gives a 180 by
    // 120 dp oval.
    val w = (LOGO_BASE_DP * width).dp
    val h = (LOGO_BASE_DP * height).dp
    Box(contentAlignment = Alignment.Center) {
        // The halo is 15 percent larger than the button and is drawn first, so it sits behind it.
        // glowAlpha is clamped to 0..1 and then halved, so 1 gives a halo opacity of 0.5.
        Box(Modifier.size(w * 1.15f, h * 1.15f).alpha(glowAlpha.coerceIn(0f, 1f) * 0.5f).background(Color(0xFF00D97E), CircleShape))
        // Clipping comes before clickable, so the press ripple stays inside the circle. The pulse
        // alpha also fades the word on top.
        Box(
            Modifier
                .size(w, h)
                .clip(CircleShape)
                .alpha(if (isActive) pulse else 1f)
                .background(if (isConnected) Color(0xFF00D97E) else Color(0xFF3A3F47))
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // At scale 1.25 the word is 17.5 sp.
            Text("TALRARIO", color = if (isConnected) Color.Black else Color.White, fontSize = (14 * scale).sp, fontWeight = FontWeight.Bold)
        }
    }
}
