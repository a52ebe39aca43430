/*
 * Supplies the VPN server list, each entry with its own credentials, plus the account plan. Data
 * is kept in memory and in an encrypted preferences file, and fetched over HTTP only when needed.
 * getServers is the entry point: under a mutex it serves memory first, then disk, and blocks on
 * the network only when neither has data. Stale data is still returned while a background
 * coroutine refetches it. fetchFromAPI tries the endpoints in order, parseServers turns the JSON
 * into ServerCredential values, and saveToDisk and loadFromDisk round-trip that same JSON shape.
 */
package com.talrario.android.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.talrario.android.data.local.TokenStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Provides plan-aware encrypted credentials for VPN connections.
 * Fetches from GET /api/v1/vpn/servers, refreshing once the cache is older than 1 hour.
 * Caches in EncryptedSharedPreferences for offline access.
 */
@Singleton
class CredentialProvider @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokenStore: TokenStore
) {
    companion object {
        private const val TAG = "CredentialProvider"
        /**
         * 3,600,000 ms; data older than this is still served, but reading it starts a refetch.
         */
        private const val CACHE_TTL_MS = 60 * 60 * 1000L      // 1h — refresh trigger
        /**
         * 86,400,000 ms; loadFromDisk discards anything older, so after a day getServers must wait
         * on the network.
         */
        private const val MAX_CACHE_AGE_MS = 24 * 60 * 60 * 1000L  // 24h — max disk cache lifetime
        private const val CACHE_FILE = "vpn_credentials_cache"
        // Endpoints tried in order; the second one is a fallback.
        private val API_URLS = listOf(
            "https://primary.example/api/v1/vpn/servers",
            "https://fallback.example/api/v1/vpn/servers",
        )
        // Cache keys
        private const val KEY_SERVERS_JSON = "servers_json"
        private const val KEY_PLAN = "plan"
        private const val KEY_FETCHED_AT = "fetched_at"
    }

    /**
     * Null means nothing has been loaded in this process yet, or clearCache ran; getServers then
     * falls through to disk.
     */
    private var cachedServers: List<ServerCredential>? = null
    private var cachedPlan: String = "free"
    /**
     * Epoch milliseconds of the fetch that produced cachedServers; all freshness checks measure
     * from here.
     */
    private var cachedAt: Long = 0
    private val mutex = Mutex()
    /**
     * Lets triggerBackgroundRefresh launch only one refetch at a time; it is cleared in that
     * coroutine's finally block.
     */
    @Volatile private var backgroundRefreshInProgress = false

    /**
     * Lazy, so the master key and encrypted file are created on the first disk access rather than
     * at construction.
     */
    private val encryptedPrefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context, CACHE_FILE, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * credentials holds the values of the server's JSON credentials object exactly as org.json
     * returns them, so nested objects, arrays or JSONObject.NULL can appear.
     */
    data class ServerCredential(
        val id: Int,
        val host: String,
        val port: Int,
        val protocol: String,
        val country: String,
        val city: String,
        val credentials: Map<String, Any?>,
        val priority: Int
    )

    /**
     * Get credentials for a specific server (matches by host+port+protocol).
     */
    suspend fun getCredentials(host: String, port: Int, protocol: String): Map<String, Any?>? {
        /**
         * A missing list and no matching server both yield null; if several entries match, the
         * first in list order wins.
         */
        val servers = getServers() ?: return null
        return servers.find { it.host == host && it.port == port && it.protocol == protocol }
            ?.credentials
    }

    /**
     * Get servers list. Returns cached if fresh (<1h), stale+refresh if older, fetches if no cache.
     * Never blocks on network if disk cache exists.
     */
    suspend fun getServers(): List<ServerCredential>? = mutex.withLock {
        // Taken once, so every age check in this call compares against the same instant.
        val now = System.currentTimeMillis()

        // 1. Fresh cache → return immediately
        cachedServers?.let { cached ->
            if (now - cachedAt < CACHE_TTL_MS) {
                // Example: an age of 1,800,000 ms is under 3,600,000, so the list is returned with
                // no refresh.
                return cached
            }
            // Stale — return stale data, refresh in background
            Log.d(TAG, "Cache stale (${(now - cachedAt) / 1000}s old), returning stale + background refresh")
            // Only launches a coroutine; that coroutine waits for the mutex, which this call
            // releases when the non-local return leaves withLock.
            triggerBackgroundRefresh()
            return cached
        }

        // 2. No in-memory → try disk cache (instant, no network)
        loadFromDisk()?.let { (servers, plan, fetchedAt) ->
            cachedServers = servers
            cachedPlan = plan
            // Keeps the original fetch time rather than now, so a disk entry fetched 90 minutes
            // ago still counts as stale and triggers a refresh below.
            cachedAt = fetchedAt
            // If disk cache is stale, trigger background refresh
            if (now - cachedAt >= CACHE_TTL_MS) {
                triggerBackgroundRefresh()
            }
            return servers
        }

        // 3. No disk cache → fetch from API (blocking, first-ever connect)
        tokenStore.getAccessToken()?.let { token ->
            try {
                // The fetch runs while the mutex is held, so concurrent first callers wait for
                // this one result instead of each going to the network.
                val result = fetchFromAPI(token)
                if (result != null) {
                    cachedServers = result.first
                    cachedPlan = result.second
                    cachedAt = System.currentTimeMillis()
                    saveToDisk(result.first, result.second)
                    return result.first
                }
            } catch (e: Exception) {
                // Any exception falls through to the null return in step 4.
                Log.w(TAG, "API fetch failed, no cache available", e)
            }
        }

        // 4. Total failure — no disk, no API
        Log.e(TAG, "No credentials available (no cache, no API)")
        return null
    }

    /** Fire-and-forget background refresh — updates in-memory + disk cache */
    private fun triggerBackgroundRefresh() {
        // If a refetch is already running, this call does nothing and the stale data served by the
        // caller stays in place.
        if (backgroundRefreshInProgress) return
        backgroundRefreshInProgress = true
        // The coroutine is not tied to the caller, so it keeps running after getServers returns.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                tokenStore.getAccessToken()?.let { token ->
                    val result = fetchFromAPI(token)
                    if (result != null) {
                        // The lock is taken only for the write; the network call above runs
                        // without it, so readers are not held up.
                        mutex.withLock {
                            cachedServers = result.first
                            cachedPlan = result.second
                            cachedAt = System.currentTimeMillis()
                            saveToDisk(result.first, result.second)
                        }
                        Log.i(TAG, "Background refresh: ${result.first.size} servers updated")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Background refresh failed: ${e.message}")
            } finally {
                // Runs on success, failure or a missing token, so a later stale read can start a
                // new refresh.
                backgroundRefreshInProgress = false
            }
        }
    }

    /** Current plan */
    fun getCurrentPlan(): String = cachedPlan

    /** Force refresh from the API; returns true if the cache was updated */
    suspend fun refresh(): Boolean {
        // Without a token nothing is fetched, and the existing cache is left as is.
        val token = tokenStore.getAccessToken() ?: return false
        return try {
            // A null result means every endpoint failed; the current cache is kept and false is
            // returned.
            val result = fetchFromAPI(token) ?: return false
            mutex.withLock {
                cachedServers = result.first
                cachedPlan = result.second
                cachedAt = System.currentTimeMillis()
                saveToDisk(result.first, result.second)
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Refresh failed", e)
            false
        }
    }

    /** Clear all cached data */
    fun clearCache() {
        // With memory and disk both emptied, the next getServers has to fetch from the network;
        // apply writes the cleared file asynchronously.
        cachedServers = null
        cachedPlan = "free"
        cachedAt = 0
        encryptedPrefs.edit().clear().apply()
    }

    // ─── API fetch ──────────────────────────────────────────────────

    private suspend fun fetchFromAPI(token: String): Pair<List<ServerCredential>, String>? =
        withContext(Dispatchers.IO) {
            // Try each URL in order, return on first 200 + success.
            // If all fail, return null.
            for (url in API_URLS) {
                // Each URL has its own try, so any exception, including a parse error, moves on to
                // the next URL.
                try {
                    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        setRequestProperty("Authorization", "Bearer $token")
                        setRequestProperty("Accept", "application/json")
                        // With 5,000 ms each for connect and read, each endpoint can take about 10
                        // s before failing.
                        connectTimeout = 5000
                        readTimeout = 5000
                    }
                    try {
                        if (conn.responseCode != 200) {
                            Log.w(TAG, "$url returned ${conn.responseCode}")
                            // Even with continue, the inner finally still runs and disconnects.
                            continue
                        }
                        val body = conn.inputStream.bufferedReader().readText()
                        val json = JSONObject(body)
                        // A body without success: true is treated like a failed endpoint.
                        if (!json.optBoolean("success", false)) continue

                        // getJSONObject and getJSONArray throw when the key is missing; the catch
                        // below then tries the next URL.
                        val data = json.getJSONObject("data")
                        val plan = data.optString("plan", "free")
                        val serversArr = data.getJSONArray("servers")
                        val result = parseServers(serversArr)
                        Log.i(TAG, "Fetched ${result.size} servers from $url")
                        // Returns from withContext straight out of the loop; the finally block
                        // still disconnects.
                        return@withContext Pair(result, plan)
                    } finally {
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "$url failed: ${e.message}")
                    // try next URL
                }
            }
            Log.w(TAG, "All API endpoints failed")
            // Reached only after every URL has failed.
            null
        }

    private fun parseServers(arr: JSONArray): List<ServerCredential> {
        val list = mutableListOf<ServerCredential>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // A server without a credentials object gets an empty map.
            val credsObj = obj.optJSONObject("credentials") ?: JSONObject()
            val creds = mutableMapOf<String, Any?>()
            credsObj.keys().forEach { key ->
                creds[key] = credsObj.get(key)
            }
            // host, port and protocol are read with throwing getters, so one malformed entry fails
            // the whole array; the other fields fall back to 0, empty strings or priority 100.
            list.add(
                ServerCredential(
                    id = obj.optInt("id", 0),
                    host = obj.getString("host"),
                    port = obj.getInt("port"),
                    protocol = obj.getString("protocol"),
                    country = obj.optString("country", ""),
                    city = obj.optString("city", ""),
                    credentials = creds,
                    priority = obj.optInt("priority", 100)
                )
            )
        }
        // Keeps the array's order; priority is stored but not used for sorting here.
        return list
    }

    // ─── Encrypted disk cache ───────────────────────────────────────

    private fun saveToDisk(servers: List<ServerCredential>, plan: String) {
        try {
            val arr = JSONArray()
            servers.forEach { s ->
                val obj = JSONObject()
                obj.put("id", s.id)
                obj.put("host", s.host)
                obj.put("port", s.port)
                obj.put("protocol", s.protocol)
                obj.put("country", s.country)
                obj.put("city", s.city)
                obj.put("priority", s.priority)
                // Rebuilds a JSONObject from the map so that parseServers can read credentials
                // back in the same form.
                obj.put("credentials", JSONObject(s.credentials))
                arr.put(obj)
            }

            // Stores the JSON text, the plan and the write time in a single edit; apply commits
            // asynchronously.
            encryptedPrefs.edit()
                .putString(KEY_SERVERS_JSON, arr.toString())
                .putString(KEY_PLAN, plan)
                .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            // A failed save is only logged; the in-memory cache still holds the new data.
            Log.w(TAG, "Failed to save cache", e)
        }
    }

    /** Returns (servers, plan, fetchedAt) or null if no cache */
    private fun loadFromDisk(): Triple<List<ServerCredential>, String, Long>? {
        return try {
            val json = encryptedPrefs.getString(KEY_SERVERS_JSON, null) ?: return null
            val plan = encryptedPrefs.getString(KEY_PLAN, "free") ?: "free"
            // A missing timestamp reads as 0, so its age far exceeds 24 h and the entry is treated
            // as expired.
            val fetchedAt = encryptedPrefs.getLong(KEY_FETCHED_AT, 0)
            val ageMs = System.currentTimeMillis() - fetchedAt

            // Example: written 25 h ago gives 90,000,000 ms, which exceeds 86,400,000, so null is
            // returned.
            if (ageMs > MAX_CACHE_AGE_MS) {
                Log.w(TAG, "Disk cache expired (>24h)")
                return null
            }

            val arr = JSONArray(json)
            val result = parseServers(arr)
            Log.i(TAG, "Loaded ${result.size} servers from disk cache")
            Triple(result, plan, fetchedAt)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load cache", e)
            // Data that is corrupt or cannot be decrypted is handled the same as having no cache.
            null
        }
    }
}
