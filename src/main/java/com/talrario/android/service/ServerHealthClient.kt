/*
 * Gives server health data in three tiers: an in-memory list with a timestamp, a JSON file in app
 * storage, and an HTTP download that refills both. getHealthData is the only method that fills the
 * memory tier, so getWorkingPairs, isProtocolAvailable, getPriority and isBlocked return their
 * defaults until it has run at least once. The disk file is written in the same shape that
 * parseHealthJson reads, so a saved list reads back the same. Probe results go the other way,
 * posted to the backend on a separate coroutine that the caller does not wait for.
 */
package com.talrario.android.service

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент для получения здоровья серверов от бэкенда.
 * Скачивает server-health.json, кэширует на устройстве.
 */
@Singleton
class ServerHealthClient @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "ServerHealthClient"
        private const val HEALTH_URL = "https://health-service.example/files/server-health.json"
        private const val CACHE_FILE = "server-health-cache.json"
        private const val CACHE_TTL_MS = 30 * 60 * 1000L  // 30 минут кэш в памяти
        private const val FETCH_TIMEOUT_MS = 5000
    }

    /**
     * Any status other than full_blocked or offline counts as usable in getWorkingPairs and
     * isBlocked. A protocol left out of the protocols map counts as available in
     * isProtocolAvailable.
     */
    data class ServerHealth(
        val ip: String,
        val city: String,
        val priority: Int,
        val status: String,  // например "healthy", "full_blocked", "offline"
        val latencyMs: Int?,
        val protocols: Map<String, Boolean>  // "amneziawg" -> true/false
    )

    /**
     * One entry for each usable server and protocol combination, carrying the server's priority
     * and latency for sorting.
     */
    data class WorkingPair(
        val serverIp: String,
        val city: String,
        val protocol: String,
        val priority: Int,
        val latencyMs: Int?
    )

    /**
     * Both fields are volatile because background IO coroutines write them while callers read
     * them. They are set one after the other, not together as one atomic update.
     */
    @Volatile private var cachedData: List<ServerHealth>? = null
    @Volatile private var lastFetchTime: Long = 0

    /**
     * Получить данные о здоровье серверов.
     * Сначала из памяти, потом из файла, потом с сервера.
     */
    suspend fun getHealthData(): List<ServerHealth>? {
        // 1. Память
        cachedData?.let {
            if (System.currentTimeMillis() - lastFetchTime < CACHE_TTL_MS) {
                return it
            }
        }

        // 2. Файл на диске
        readDiskCache()?.let {
            cachedData = it
            // Backdates the timestamp so memory data from disk stays fresh for only 5 more
            // minutes. With a 30 minute TTL it is set to now minus 25 minutes, so the memory check
            // fails 5 minutes later. Once memory is stale, a disk file under 2 hours old is served
            // again and another refresh starts.
            lastFetchTime = System.currentTimeMillis() - CACHE_TTL_MS + 5 * 60 * 1000 // ещё 5 мин
            refreshInBackground()
            return it
        }

        // 3. Сервер
        return try {
            val data = fetchFromNetwork()
            // A null result leaves the old cache and the file alone. An empty list is non-null, so
            // it is cached and saved.
            if (data != null) {
                cachedData = data
                lastFetchTime = System.currentTimeMillis()
                saveDiskCache(data)
            }
            data
        } catch (e: Exception) {
            Log.w(TAG, "Health fetch failed: ${e.message}")
            null
        }
    }

    /**
     * Получить рабочие пары сервер+протокол, отсортированные по приоритету.
     * Возвращает пары, которые не заблокированы.
     */
    fun getWorkingPairs(
        protocolPriority: List<String> = listOf("hysteria2", "amneziawg", "vless", "trojan")
    ): List<WorkingPair> {
        // Reads only the memory tier and never triggers a fetch.
        val data = cachedData ?: return emptyList()

        val pairs = mutableListOf<WorkingPair>()
        for (server in data) {
            // Пропускаем полностью недоступные серверы
            if (server.status == "full_blocked" || server.status == "offline") continue

            for ((proto, available) in server.protocols) {
                if (!available) continue
                // Protocols missing from protocolPriority are dropped here, so each kept pair has
                // an index in the list.
                if (proto !in protocolPriority) continue
                pairs.add(WorkingPair(
                    serverIp = server.ip,
                    city = server.city,
                    protocol = proto,
                    priority = server.priority,
                    latencyMs = server.latencyMs
                ))
            }
        }

        // Сортируем: сначала по протоколу (приоритет), потом по priority сервера (выше = лучше), потом по пингу
        return pairs.sortedWith(compareBy(
            { protocolPriority.indexOf(it.protocol).let { idx -> if (idx < 0) 999 else idx } },
            { -it.priority },
            { it.latencyMs ?: 9999 }
        ))
    }

    /**
     * Проверить заблокирован ли протокол на конкретном сервере.
     */
    fun isProtocolAvailable(serverIp: String, protocolName: String): Boolean {
        // All three fallbacks return true, so an unknown server, an unknown protocol or no data
        // never blocks a connection attempt.
        val data = cachedData ?: return true  // нет данных — считаем доступным
        val server = data.find { it.ip == serverIp } ?: return true
        return server.protocols[protocolName] ?: true
    }

    /**
     * Получить приоритет сервера (чем выше — тем предпочтительнее).
     */
    fun getPriority(serverIp: String): Int {
        // 100 is the same default that parseHealthJson gives a server with no priority.
        val data = cachedData ?: return 100
        return data.find { it.ip == serverIp }?.priority ?: 100
    }

    /**
     * Проверить, заблокирован ли сервер полностью.
     */
    fun isBlocked(serverIp: String): Boolean {
        val data = cachedData ?: return false
        val server = data.find { it.ip == serverIp } ?: return false
        return server.status == "full_blocked" || server.status == "offline"
    }

    /**
     * Отправить результаты probe на бэкенд.
     * Fire-and-forget — не блокирует основной flow.
     */
    fun reportProbeResults(
        results: List<ProbeResult>,
        deviceId: String,
        operator: String = "",
        region: String = "RU"
    ) {
        // An empty list sends nothing and launches no coroutine.
        if (results.isEmpty()) return
        // A new scope is made on each call and not kept, so the caller cannot cancel or await the
        // request. Failures only show up in the log.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL("https://health-service.example/api/v1/probe/report")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = FETCH_TIMEOUT_MS
                conn.readTimeout = FETCH_TIMEOUT_MS
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true

                val body = JSONObject().apply {
                    put("device_id", deviceId)
                    put("operator", operator)
                    put("region", region)
                    val arr = JSONArray()
                    for (r in results) {
                        arr.put(JSONObject().apply {
                            put("ip", r.ip)
                            put("port", r.port)
                            put("proto", r.proto)
                            put("ok", r.ok)
                            // A null latency leaves the key out rather than sending JSON null.
                            r.latencyMs?.let { put("latency_ms", it) }
                        })
                    }
                    put("results", arr)
                }

                // toByteArray encodes UTF-8, matching the JSON content type.
                // Reading the code sends the request; only 200 is logged as success. The connection
                // is let go of whether or not the write and the read succeed.
                val code = try {
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
                if (code == 200) {
                    Log.i(TAG, "Probe report sent: ${results.size} results")
                } else {
                    Log.w(TAG, "Probe report failed: HTTP $code")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Probe report error: ${e.message}")
            }
        }
    }

    data class ProbeResult(
        val ip: String,
        val port: Int,
        val proto: String,
        val ok: Boolean,
        val latencyMs: Long?
    )

    /**
     * Called after a disk hit so the caller gets data right away while fresh data loads. On
     * failure or a null result the disk-loaded cache stays as it is.
     */
    private fun refreshInBackground() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val data = fetchFromNetwork()
                if (data != null) {
                    cachedData = data
                    lastFetchTime = System.currentTimeMillis()
                    saveDiskCache(data)
                    Log.i(TAG, "Background refresh: ${data.size} servers")
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Switches to the IO dispatcher so suspend callers on the main thread do not block. Any
     * exception, including a parse error, becomes null.
     */
    private suspend fun fetchFromNetwork(): List<ServerHealth>? = withContext(Dispatchers.IO) {
        try {
            val conn = URL(HEALTH_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = FETCH_TIMEOUT_MS
            conn.readTimeout = FETCH_TIMEOUT_MS
            conn.requestMethod = "GET"

            // Any status other than 200, including redirects and 204, is treated as no data.
            if (conn.responseCode != 200) {
                conn.disconnect()
                return@withContext null
            }

            val json = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }

            parseHealthJson(json)
        } catch (e: Exception) {
            Log.w(TAG, "Network fetch error: ${e.message}")
            null
        }
    }

    /**
     * Throws on malformed JSON or a protocols value that is not an object, and one bad entry fails
     * the whole list. Callers catch this and treat it as no data.
     */
    private fun parseHealthJson(jsonStr: String): List<ServerHealth> {
        val root = JSONObject(jsonStr)
        // A missing servers array gives an empty list, not null, so callers treat it as a valid
        // empty result.
        val servers = root.optJSONArray("servers") ?: return emptyList()

        return (0 until servers.length()).map { i ->
            val s = servers.getJSONObject(i)
            val protocols = mutableMapOf<String, Boolean>()
            val protosObj = s.optJSONObject("protocols")
            protosObj?.let {
                for (key in it.keys()) {
                    val proto = it.getJSONObject(key)
                    // A protocol entry with no available flag counts as available.
                    protocols[key] = proto.optBoolean("available", true)
                }
            }

            ServerHealth(
                ip = s.optString("ip", ""),
                city = s.optString("city", ""),
                priority = s.optInt("priority", 100),
                status = s.optString("status", "healthy"),
                latencyMs = if (s.isNull("latency_ms")) null else s.optInt("latency_ms"),
                protocols = protocols
            )
        }
    }

    private fun readDiskCache(): List<ServerHealth>? {
        val file = File(context.filesDir, CACHE_FILE)
        if (!file.exists()) return null
        // Age is taken from the file's modification time, which each saveDiskCache resets. A file
        // more than 2 hours old is ignored but not deleted.
        if (System.currentTimeMillis() - file.lastModified() > 2 * 60 * 60 * 1000) return null // > 2ч
        return try {
            parseHealthJson(file.readText())
        } catch (e: Exception) {
            Log.w(TAG, "Disk cache read error: ${e.message}")
            null
        }
    }

    /**
     * Errors are logged and swallowed, so a failed write leaves the old file and does not affect
     * the data just fetched.
     */
    private fun saveDiskCache(data: List<ServerHealth>) {
        try {
            val file = File(context.filesDir, CACHE_FILE)
            val root = JSONObject()
            val servers = JSONArray()
            for (s in data) {
                val obj = JSONObject().apply {
                    put("ip", s.ip); put("city", s.city); put("priority", s.priority)
                    // A null latency is left out, and the read path turns the missing key back
                    // into null.
                    put("status", s.status); s.latencyMs?.let { put("latency_ms", it) }
                    val protos = JSONObject()
                    for ((k, v) in s.protocols) protos.put(k, JSONObject().put("available", v))
                    put("protocols", protos)
                }
                servers.put(obj)
            }
            root.put("servers", servers)
            file.writeText(root.toString())
        } catch (e: Exception) {
            Log.w(TAG, "Disk cache write error: ${e.message}")
        }
    }
}
