/*
 * Checks how DynamicServerResolver chooses and orders servers, and how DoubleVpnManager and
 * RegionDetector choose. Each resolver wraps a signed-in CredentialProvider whose endpoints never
 * answer. Its servers therefore come from ServerConfig, from server-health-cache.json in filesDir,
 * or from a credentials list written straight into the provider's encrypted cache. The tests pin
 * down the region-first ordering, the dropping of blocked or unavailable servers, ranking by
 * priority, and lookups by server code and by IP.
 */
package com.talrario.android.service

import com.talrario.android.config.ServerConfig
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.repository.CredentialProvider
import com.talrario.android.domain.model.UserRegion
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.util.RegionDetector
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import standin.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class ServerSelectionTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Signed in, so CredentialProvider asks primary/fallback.example, where nothing answers. */
    private fun resolver(): DynamicServerResolver {
        // saveTokens leaves the store signed in, so the provider tries the network before it falls
        // back.
        val tokens = TokenStore(app).apply { saveTokens("access", "refresh", 3600) }
        return DynamicServerResolver(CredentialProvider(app, tokens), IranCdnResolver(), ServerHealthClient(app))
    }

    @Test
    fun unreachableCredentialsEndpointFallsBackToServerConfigWithTheRegionsPrimaryFirst() = runBlocking {
        val resolver = resolver()
        val forChina = resolver.getServers(VpnProtocol.HYSTERIA2, UserRegion.CHINA)
        // This is a set comparison: the fallback keeps every configured HYSTERIA2 server and only
        // reorders them.
        assertEquals(ServerConfig.HYSTERIA2_SERVERS.toSet(), forChina.toSet())
        assertEquals("Hong Kong", forChina.first().serverName)
        assertEquals("Prague", resolver.getServers(VpnProtocol.HYSTERIA2, UserRegion.RUSSIA).first().serverName)
        // The third argument is a server code; "fi" narrows VLESS to a single entry.
        val helsinki = resolver.getServers(VpnProtocol.VLESS_REALITY, UserRegion.OTHER, "fi").single()
        assertEquals(2443, helsinki.serverPort)
        assertEquals(listOf("Moscow"), resolver.getServers(VpnProtocol.TROJAN, UserRegion.OTHER, "ru").map { it.serverName })
    }

    @Test
    fun healthDataDropsBlockedAndUnavailableServersAndRanksByPriority() = runBlocking {
        // Health data for three servers: one full_blocked, one with hysteria2 unavailable, and one
        // with priority 200.
        File(app.filesDir, "server-health-cache.json").writeText("""{"servers": [
            {"ip": "203.0.113.20", "status": "full_blocked"},
            {"ip": "203.0.113.10", "protocols": {"hysteria2": {"available": false}}},
            {"ip": "203.0.113.23", "priority": 200}]}""")
        val names = resolver().getServers(VpnProtocol.HYSTERIA2, UserRegion.RUSSIA).map { it.serverName }
        // Compared with the ServerConfig fallback, the blocked and unavailable servers are gone
        // and the order follows priority.
        assertEquals(listOf("Amsterdam", "St. Petersburg", "Frankfurt", "Hong Kong"), names)
    }

    @Test
    fun cachedApiServersAreRankedForTheRegionWithoutRussianAndCloakHosts() = runBlocking {
        // The credentials list as CredentialProvider cached it from the API (encrypted prefs).
        AndroidKeyStoreStandIn.install()
        // Uses the same file name, key scheme and encryption schemes as the provider's cache, so
        // the provider can read these entries.
        val key = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        val cities = listOf("Tokyo" to "203.0.113.24", "St. Petersburg" to "203.0.113.16", "Amsterdam" to "203.0.113.23",
            "Moscow" to "198.51.100.86", "Prague" to "203.0.113.20")
        val json = cities.joinToString(",", "[", "]") { (city, host) ->
            """{"host": "$host", "port": 443, "protocol": "hysteria2", "city": "$city", "credentials": {"password": "p"}}"""
        }
        EncryptedSharedPreferences.create(app, "vpn_credentials_cache", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).edit().putString("servers_json", json).putLong("fetched_at", System.currentTimeMillis()).commit()
        val resolver = resolver()
        val russia = resolver.getServers(VpnProtocol.HYSTERIA2, UserRegion.RUSSIA)
        // Moscow and St. Petersburg are dropped, and Russia and China get the remaining three in
        // opposite orders.
        assertEquals(listOf("Prague", "Amsterdam", "Tokyo"), russia.map { it.serverName })
        val china = resolver.getServers(VpnProtocol.HYSTERIA2, UserRegion.CHINA)
        assertEquals(listOf("Tokyo", "Amsterdam", "Prague"), china.map { it.serverName })
    }

    @Test
    fun serversForIpComeFromServerConfigWhenTheApiHasNone() = runBlocking {
        val resolver = resolver()
        // With no API list, the lookup by IP uses ServerConfig; single() also asserts exactly one
        // TROJAN entry for that IP.
        val trojan = resolver.getServersForIp(VpnProtocol.TROJAN, "203.0.113.10").single()
        assertEquals(8443 to "Helsinki", trojan.serverPort to trojan.serverName)
        // An IP without a TROJAN entry gives an empty list, not an error.
        assertTrue(resolver.getServersForIp(VpnProtocol.TROJAN, "203.0.113.16").isEmpty())
    }

    @Test
    fun doubleVpnPairIsTwoDifferentHysteria2ServersOutsidePetersburg() {
        // The !! fails the test if no pair can be chosen.
        val pair = DoubleVpnManager(app).selectPair()!!
        val both = listOf(pair.entry, pair.exit)
        assertEquals(listOf(VpnProtocol.HYSTERIA2, VpnProtocol.HYSTERIA2), both.map { it.protocol })
        assertNotEquals(pair.entry.serverName, pair.exit.serverName)
        assertNotEquals(pair.entry.serverHost, pair.exit.serverHost)
        both.forEach { assertNotEquals("St. Petersburg", it.serverName) }
    }

    @Test
    fun regionDetectorMapsCountryCodes() {
        // Codes match regardless of case, two codes map to CENTRAL_ASIA, and an empty code falls
        // to OTHER.
        val cases = mapOf("RU" to UserRegion.RUSSIA, "cn" to UserRegion.CHINA, "IR" to UserRegion.IRAN,
            "KZ" to UserRegion.CENTRAL_ASIA, "uz" to UserRegion.CENTRAL_ASIA, "DE" to UserRegion.OTHER,
            "" to UserRegion.OTHER)
        // The code doubles as the assertion message, so a failure names its case.
        cases.forEach { (code, region) -> assertEquals(code, region, RegionDetector.countryCodeToRegion(code)) }
    }
}
