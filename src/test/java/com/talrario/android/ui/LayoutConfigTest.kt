/*
 * Checks the pure layout functions computeLayoutConfig and computeSettingsLayoutMode. Each case
 * passes a width and height, an orientation and, for the first function, a DeviceType, then
 * asserts the scale, content width and input settings that result.
 */
package com.talrario.android.ui

import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import androidx.compose.ui.unit.dp
import com.talrario.android.util.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LayoutConfigTest {
    @Test
    fun compactHeightLandscapeScalesDownAndIsNotWide() {
        // 900 by 400 in landscape counts as compact height. The phone is scaled to 0.80 across,
        // with content at 82% of the width.
        val c = computeLayoutConfig(900, 400, ORIENTATION_LANDSCAPE, DeviceType.PHONE)
        assertTrue(c.isCompactHeight)
        assertEquals(0.80f, c.scaleX)
        assertEquals(0.82f, c.contentWidthFraction)
    }

    @Test
    fun wideLandscapeTvScalesUpWithDpadTargets() {
        // A height of 540 is not compact, so the TV scales up instead, with 48 dp touch targets
        // and D-pad input.
        val c = computeLayoutConfig(960, 540, ORIENTATION_LANDSCAPE, DeviceType.TV)
        assertFalse(c.isCompactHeight)
        assertEquals(1.20f, c.scaleY)
        assertEquals(48.dp, c.minTouchTarget)
        assertTrue(c.hasDpad)
    }

    @Test
    fun portraitTabletIsCappedAndSmallPhoneGoesEdgeToEdge() {
        val tablet = computeLayoutConfig(800, 1280, ORIENTATION_PORTRAIT, DeviceType.TABLET)
        // The tablet gets a fraction of 0 and a 500 dp cap. The small phone gets the reverse: 95%
        // of the width and no cap.
        assertEquals(0f, tablet.contentWidthFraction)
        assertEquals(500.dp, tablet.maxContentWidth)
        val phone = computeLayoutConfig(320, 640, ORIENTATION_PORTRAIT, DeviceType.PHONE)
        assertEquals(0.95f, phone.contentWidthFraction)
        assertNull(phone.maxContentWidth)
    }

    @Test
    fun settingsModeChecksWidthBeforeHeight() {
        // Width decides first. At 1000 wide a 400-high screen still gets the side panel, while at
        // 800 wide the same height drops to compact scroll.
        assertEquals(SettingsLayoutMode.SIDE_PANEL, computeSettingsLayoutMode(1000, 400, ORIENTATION_LANDSCAPE))
        assertEquals(SettingsLayoutMode.COMPACT_SCROLL, computeSettingsLayoutMode(800, 400, ORIENTATION_LANDSCAPE))
        assertEquals(SettingsLayoutMode.SINGLE_COLUMN, computeSettingsLayoutMode(400, 800, ORIENTATION_PORTRAIT))
    }
}
