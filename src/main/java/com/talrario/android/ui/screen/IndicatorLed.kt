/*
 * Works out how opaque a status LED's dot and halo should be from its lit, blinking and warning
 * flags. It then draws both as two circles of one colour, centred on each other, with the 12 dp
 * halo under the 7 dp dot.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One status LED of the main screen: a solid dot with a halo.
 *
 * While [blinking] (a connect attempt) it takes the shared [blinkAlpha]; odd [index]es run in the
 * opposite phase, so neighbouring LEDs alternate. A [lit] LED glows brighter with [glow] (the
 * traffic level, 0..1); a [warning] LED keeps blinking while lit. Unlit and idle it is dimmed.
 */
@Composable
fun IndicatorLed(
    lit: Boolean,
    blinking: Boolean,
    color: Color,
    glow: Double,
    index: Int,
    blinkAlpha: Float,
    warning: Boolean = false
) {
    // Odd LEDs mirror the shared value around 0.6, so with blinkAlpha 0.3 an even LED shows 0.3
    // and an odd one shows 0.9.
    val phased = if (index % 2 == 0) blinkAlpha else 1.2f - blinkAlpha
    val dotAlpha = when {
        blinking || warning -> phased
        lit -> 1f
        else -> 0.15f
    }
    // The halo shows only on a lit LED; 0.25 at rest, up to 0.75 at full traffic.
    val haloAlpha = if (lit) 0.25f + 0.5f * glow.toFloat().coerceIn(0f, 1f) else 0f
    Box(Modifier.size(12.dp), contentAlignment = Alignment.Center) {
        // The halo's alpha is multiplied by the dot's alpha, so the halo blinks and dims together
        // with the dot; a steady lit LED at glow 0.5 gets a halo alpha of 0.5.
        Box(Modifier.size(12.dp).alpha(haloAlpha * dotAlpha).background(color, CircleShape))
        Box(Modifier.size(7.dp).alpha(dotAlpha).background(color, CircleShape))
    }
}
