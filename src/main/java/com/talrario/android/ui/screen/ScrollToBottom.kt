package com.talrario.android.ui.screen

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

/**
 * Scrolls the settings list to the bottom after a short delay.
 */
internal suspend fun scrollToBottom(scrollState: ScrollState) {
    // maxValue is read after the delay, so it uses the height measured by then.
    delay(100)
    scrollState.animateScrollTo(scrollState.maxValue)
}
