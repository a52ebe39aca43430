/*
 * Tests where CredentialProvider gets its server list: from the network while BackendStandIn runs,
 * otherwise from the encrypted cache file. AndroidKeyStoreStandIn is installed in init, which runs
 * before the graph property is built. The first test signs in and fetches, then reads the same
 * list with the backend gone. The second writes the cache by hand with a chosen age.
 */
package com.talrario.android.data.repository

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.talrario.android.data.Graph
import com.talrario.android.data.signIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandIn
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class CredentialProviderTest {
    init { AndroidKeyStoreStandIn.install() }
    private val graph = Graph()
    /**
     * One hour in milliseconds, the unit of fetched_at.
     */
    private val hour = 3_600_000L

    /** The provider's own encrypted cache file, opened as it opens it. */
    private fun cache() = EncryptedSharedPreferences.create(
        graph.context, "vpn_credentials_cache",
        MasterKey.Builder(graph.context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * commit writes synchronously, so a provider created right after it sees the entry.
     */
    private fun writeCache(ageMs: Long) = cache().edit()
        .putString("servers_json", """[{"host":"198.51.100.7","port":443,"protocol":"trojan","credentials":{"password":"old"}}]""")
        .putString("plan", "free").putLong("fetched_at", System.currentTimeMillis() - ageMs).commit()

    @Test
    fun serversComeFromTheNetworkThenFromTheEncryptedCache() = runBlocking {
        BackendStandIn.start().use {
            // Before signIn there are no servers, even with the backend up.
            assertNull(CredentialProvider(graph.context, graph.tokenStore).getServers())
            signIn(graph.tokenStore)
            val servers = CredentialProvider(graph.context, graph.tokenStore).getServers()!!
            assertEquals(listOf("vless", "trojan", "hysteria2"), servers.map { it.protocol })
            assertTrue((servers[0].credentials["uuid"] as String).isNotEmpty())
            assertEquals("www.microsoft.com", servers[0].credentials["sni"])
        }
        // Stand-in down: a new provider reads the encrypted disk cache.
        val offline = CredentialProvider(graph.context, graph.tokenStore)
        assertEquals(listOf("vless", "trojan", "hysteria2"), offline.getServers()!!.map { it.protocol })
        assertEquals("free", offline.getCurrentPlan())
        assertTrue(cache().getString("servers_json", "")!!.contains("203.0.113.22"))
    }

    @Test
    fun staleCacheIsServedAndRefreshedAndAnExpiredOneIsDropped() = runBlocking {
        BackendStandIn.start().use { signIn(graph.tokenStore) }
        // The cache is 25 hours old and no backend is running, so the test expects the cache to be
        // dropped rather than served.
        writeCache(ageMs = 25 * hour)
        assertNull(CredentialProvider(graph.context, graph.tokenStore).getServers())

        // Two hours old is past the hour, but the test expects the cached host to be served at
        // once while a refresh runs.
        writeCache(ageMs = 2 * hour)
        BackendStandIn.start().use {
            val provider = CredentialProvider(graph.context, graph.tokenStore)
            assertEquals(listOf("198.51.100.7"), provider.getServers()!!.map { it.host })
            val end = System.currentTimeMillis() + 10_000
            // Polls every 50 ms for at most 10 s until fetched_at is under an hour old, which
            // shows the refresh has rewritten the cache.
            while (System.currentTimeMillis() - cache().getLong("fetched_at", 0) > hour && System.currentTimeMillis() < end) Thread.sleep(50)
            assertEquals(3, provider.getServers()!!.size)
        }
    }
}
