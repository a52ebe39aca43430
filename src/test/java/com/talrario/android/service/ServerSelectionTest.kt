package com.talrario.android.service

import com.talrario.android.domain.model.UserRegion
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.util.RegionDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerSelectionTest {

    @Test
    fun doubleVpnPairIsTwoDifferentHysteria2ServersOutsidePetersburg() {
        val pair = DoubleVpnManager(RuntimeEnvironment.getApplication()).selectPair()!!
        val both = listOf(pair.entry, pair.exit)
        assertEquals(listOf(VpnProtocol.HYSTERIA2, VpnProtocol.HYSTERIA2), both.map { it.protocol })
        assertNotEquals(pair.entry.serverName, pair.exit.serverName)
        assertNotEquals(pair.entry.serverHost, pair.exit.serverHost)
        both.forEach { assertNotEquals("St. Petersburg", it.serverName) }
    }

    @Test
    fun regionDetectorMapsCountryCodes() {
        val cases = mapOf("RU" to UserRegion.RUSSIA, "cn" to UserRegion.CHINA, "IR" to UserRegion.IRAN,
            "KZ" to UserRegion.CENTRAL_ASIA, "uz" to UserRegion.CENTRAL_ASIA, "DE" to UserRegion.OTHER,
            "" to UserRegion.OTHER)
        cases.forEach { (code, region) -> assertEquals(code, region, RegionDetector.countryCodeToRegion(code)) }
    }
}
