/*
 * Checks DeviceTypeDetector.detect on Robolectric devices whose smallest width comes from the
 * @Config qualifier and whose UI mode type is set through the UiModeManager shadow.
 */
package com.talrario.android.util

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceTypeDetectorTest {
    private fun detect(modeType: Int = Configuration.UI_MODE_TYPE_NORMAL): DeviceType {
        val app = RuntimeEnvironment.getApplication()
        // The mode type is set on the application's UiModeManager before each detect call, so the
        // three calls in one test each see their own mode.
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(modeType)
        return DeviceTypeDetector.detect(app)
    }

    @Test
    @Config(qualifiers = "sw360dp")
    fun phone() = assertEquals(DeviceType.PHONE, detect())

    @Test
    @Config(qualifiers = "sw720dp")
    fun tabletFromWidthButTvAndCarModesWinOverWidth() {
        assertEquals(DeviceType.TABLET, detect())
        assertEquals(DeviceType.TV, detect(Configuration.UI_MODE_TYPE_TELEVISION))
        assertEquals(DeviceType.HEAD_UNIT, detect(Configuration.UI_MODE_TYPE_CAR))
    }
}
