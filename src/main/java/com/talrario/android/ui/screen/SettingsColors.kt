package com.talrario.android.ui.screen

import com.talrario.android.ui.theme.Accent
import com.talrario.android.ui.theme.TextSecond

/** Accent of the settings controls (switch thumbs, the picked server): the theme's Accent. */
val AccentGreen = Accent

/** Secondary text of the settings screen: the theme's TextSecond. */
val TextSecondary = TextSecond
