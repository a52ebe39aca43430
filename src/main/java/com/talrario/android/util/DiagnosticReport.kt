package com.talrario.android.util

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.EOFException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Network probes for the diagnostic report (see [generate]). Each probe returns one short line:
 * "✅ …" or "❌ …", followed by the time it took.
 */
object DiagnosticReport {

    private const val TIMEOUT_MS = 5000
    private const val SCAN_TIMEOUT_MS = 3000

    /** CDN edge addresses tried by the clean-IP scans: the two that front frontdoor.example. */
    private val CDN_IPS = listOf("104.21.83.22", "172.67.167.84")

    /**
     * When true, every probe of a fixed IP address (an IPv4 or IPv6 literal, not a host name) goes
     * to 127.0.0.1 instead, so that tests and runs off a device never reach the addresses the report
     * names. Off unless the system property `talrario.loopbackFixedAddresses` is "true".
     */
    @Volatile
    var loopbackFixedAddresses: Boolean = System.getProperty("talrario.loopbackFixedAddresses").toBoolean()

    private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")

    private fun target(host: String): String =
        if (loopbackFixedAddresses && (':' in host || IPV4.matches(host))) "127.0.0.1" else host

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .build()
    }

    /** Through the engine's local SOCKS5 inbound; the proxy resolves host names. */
    private val socks5: OkHttpClient by lazy {
        http.newBuilder().proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808))).build()
    }

    private inline fun probe(block: () -> String): String {
        val t0 = System.currentTimeMillis()
        val line = try {
            block()
        } catch (e: Exception) {
            "❌ ${e.javaClass.simpleName}: ${e.message}"
        }
        return "$line (${System.currentTimeMillis() - t0}ms)"
    }

    fun getAppVersion(context: Context): String = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})"
    } catch (e: Exception) {
        "unknown"
    }

    fun testDns(domain: String): String = probe {
        "✅ " + InetAddress.getAllByName(domain).joinToString(", ") { it.hostAddress ?: "?" }
    }

    fun testTcp(host: String, port: Int): String = probe {
        Socket().use { it.connect(InetSocketAddress(target(host), port), TIMEOUT_MS) }
        "✅ connected"
    }

    fun testHttp(url: String): String = probe { fetch(http, url, emptyMap()) }

    /** Plain request with the given headers (e.g. Host for a CDN address); redirects are not followed. */
    fun testHttpDirect(url: String, headers: Map<String, String>): String = probe { fetch(http, url, headers) }

    fun testHttpViaSocks5(url: String): String = probe { fetch(socks5, url, emptyMap()) }

    private fun fetch(client: OkHttpClient, url: String, headers: Map<String, String>): String {
        val parsed = url.toHttpUrl()
        val request = Request.Builder().url(parsed.newBuilder().host(target(parsed.host)).build())
        headers.forEach { (name, value) -> request.header(name, value) }
        client.newCall(request.build()).execute().use { response ->
            return (if (response.code < 400) "✅" else "❌") + " HTTP ${response.code}"
        }
    }

    fun testTlsHandshake(ip: String, port: Int, sni: String): String = probe {
        tls(ip, port, sni).use { "✅ ${it.session.protocol} ${it.session.cipherSuite}" }
    }

    /** WebSocket upgrade over TLS; only "101 Switching Protocols" counts as success. */
    fun testHttpsWebSocket(ip: String, port: Int, sni: String, path: String): String = probe {
        tls(ip, port, sni).use { socket ->
            val key = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
            socket.outputStream.write(("GET $path HTTP/1.1\r\nHost: $sni\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray())
            socket.outputStream.flush()
            val status = socket.inputStream.bufferedReader().readLine() ?: throw EOFException("no response")
            (if (status.split(" ").getOrNull(1) == "101") "✅ " else "❌ ") + status
        }
    }

    /** TCP connect to [ip] (or 127.0.0.1, see [loopbackFixedAddresses]), then a TLS handshake with [sni]. */
    private fun tls(ip: String, port: Int, sni: String): SSLSocket {
        val raw = Socket()
        try {
            raw.connect(InetSocketAddress(target(ip), port), TIMEOUT_MS)
            raw.soTimeout = TIMEOUT_MS
            val socket = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, sni, port, true) as SSLSocket
            socket.sslParameters = socket.sslParameters.apply { serverNames = listOf(SNIHostName(sni)) }
            socket.startHandshake()
            return socket
        } catch (e: Exception) {
            raw.close()
            throw e
        }
    }

    suspend fun cleanIPs80(): List<String> = scan(80)

    suspend fun cleanIPs443(): List<String> = scan(443)

    /** CDN addresses that accept a TCP connection on [port], probed in parallel, in list order. */
    private suspend fun scan(port: Int): List<String> = coroutineScope {
        CDN_IPS.map { ip ->
            async(Dispatchers.IO) {
                ip.takeIf {
                    try {
                        Socket().use { it.connect(InetSocketAddress(target(ip), port), SCAN_TIMEOUT_MS) }
                        true
                    } catch (_: Exception) {
                        false
                    }
                }
            }
        }.awaitAll().filterNotNull()
    }
}
