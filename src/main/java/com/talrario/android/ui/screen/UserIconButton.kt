/*
 * Draws a 32 dp round, tappable dot. Its fill colour shows the sign-in state, and the caller's
 * alpha controls how visible it is.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The cabinet button of the main screen. The icon art is a plain placeholder: one solid circle,
 * green for a signed-in (or paying) user, grey otherwise. At [alpha] 0 it is hidden and takes no
 * taps.
 */
@Composable
fun UserIconButton(alpha: Float, isLoggedIn: Boolean, onClick: () -> Unit) {
    // alpha is clamped to 0..1 before it is applied, so an overshooting animation value still
    // draws correctly. Taps are disabled only at exactly 0, so a faintly visible button still
    // responds. clip comes before background and clickable, so both the fill and the press ripple
    // stay round.
    Box(
        Modifier
            .size(32.dp)
            .alpha(alpha.coerceIn(0f, 1f))
            .clip(CircleShape)
            .background(if (isLoggedIn) Color(0xFF00D97E) else Color(0xFF9CA3AF))
            .clickable(enabled = alpha > 0f, onClick = onClick)
            .semantics { contentDescription = "Личный кабинет" }
    )
}
