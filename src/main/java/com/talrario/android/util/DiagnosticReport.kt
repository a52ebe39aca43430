/*
 * Collects device facts and a series of network probes into one text report. generate works
 * through numbered sections in a fixed order, appends everything to a StringBuilder and finally
 * writes a file with a timestamp in its name. The probe helpers share two OkHttp clients (direct,
 * and through the local SOCKS5 port), a TLS helper, and the probe wrapper that turns any exception
 * into a failure line with timing. Every fixed-address target passes through target, so the
 * loopback switch redirects them all in one place.
 */
package com.talrario.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.talrario.android.service.XrayEngine
import java.io.EOFException
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Proxy
import java.net.Socket
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Network probes for the diagnostic report (see [generate]). Each probe returns one short line:
 * "✅ …" or "❌ …", followed by the time it took.
 */
object DiagnosticReport {

    /**
     * Connect and read timeout for single probes, in milliseconds. The scans use the shorter
     * SCAN_TIMEOUT_MS.
     */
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

    /**
     * Matches only the shape of a dotted IPv4 literal, four groups of one to three digits, so a
     * host name never matches. It is used only to decide on loopback redirection.
     */
    private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")

    /**
     * Any host containing a colon is treated as an IPv6 literal. Host names pass through unchanged
     * even when the switch is on, so probes by name still reach their real host.
     */
    private fun target(host: String): String =
        if (loopbackFixedAddresses && (':' in host || IPV4.matches(host))) "127.0.0.1" else host

    /**
     * Created on first use and shared by the direct probes. Redirects are off, so a 301 or 302 is
     * reported as its own status; because fetch fails only codes of 400 and above, such a redirect
     * counts as ✅.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .build()
    }

    /** Through the engine's local SOCKS5 inbound; the proxy resolves host names. */
    private val socks5: OkHttpClient by lazy {
        // Built from http with newBuilder, so it keeps the same timeouts and no-redirect rule and
        // shares the connection pool.
        http.newBuilder().proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XrayEngine.SOCKS5_PORT))).build()
    }

    /**
     * The elapsed time is added to both outcomes, for example "✅ connected (42ms)" or "❌
     * SocketTimeoutException: … (5003ms)". Only Exception is caught, so an Error still propagates.
     */
    private inline fun probe(block: () -> String): String {
        val t0 = System.currentTimeMillis()
        val line = try {
            block()
        } catch (e: Exception) {
            "❌ ${e.javaClass.simpleName}: ${e.message}"
        }
        return "$line (${System.currentTimeMillis() - t0}ms)"
    }

    /**
     * Any failure, such as the package not being found, gives "unknown" instead of throwing. A
     * successful result looks like "versionName (longVersionCode)".
     */
    fun getAppVersion(context: Context): String = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})"
    } catch (e: Exception) {
        "unknown"
    }

    /**
     * Resolves through the system resolver and lists every address returned. target is not applied
     * here, so the loopback switch never affects the DNS lookups.
     */
    fun testDns(domain: String): String = probe {
        "✅ " + InetAddress.getAllByName(domain).joinToString(", ") { it.hostAddress ?: "?" }
    }

    /**
     * use closes the socket even when connect throws. Success means only that the TCP connect
     * finished within TIMEOUT_MS.
     */
    fun testTcp(host: String, port: Int): String = probe {
        Socket().use { it.connect(InetSocketAddress(target(host), port), TIMEOUT_MS) }
        "✅ connected"
    }

    /**
     * Reports the status only; the response body is never read.
     */
    fun testHttp(url: String): String = probe { fetch(http, url, emptyMap()) }

    /** Plain request with the given headers (e.g. Host for a CDN address); redirects are not followed. */
    fun testHttpDirect(url: String, headers: Map<String, String>): String = probe { fetch(http, url, headers) }

    /**
     * The same request as testHttp, but sent through the engine's SOCKS5 port. It fails with a
     * connection error when nothing listens on that port.
     */
    fun testHttpViaSocks5(url: String): String = probe { fetch(socks5, url, emptyMap()) }

    private fun fetch(client: OkHttpClient, url: String, headers: Map<String, String>): String {
        val parsed = url.toHttpUrl()
        // Only the host part of the URL is rewritten; scheme, port and path stay as they are.
        // Unless headers supplies a Host value, OkHttp derives the Host header from this rewritten
        // URL.
        val request = Request.Builder().url(parsed.newBuilder().host(target(parsed.host)).build())
        headers.forEach { (name, value) -> request.header(name, value) }
        // use closes the response. Any code below 400 counts as success, so 204 and 3xx give ✅,
        // while 404 or 503 give ❌.
        client.newCall(request.build()).execute().use { response ->
            return (if (response.code < 400) "✅" else "❌") + " HTTP ${response.code}"
        }
    }

    /**
     * The success line names the negotiated protocol and cipher suite. use closes the socket right
     * after they are read.
     */
    fun testTlsHandshake(ip: String, port: Int, sni: String): String = probe {
        tls(ip, port, sni).use { "✅ ${it.session.protocol} ${it.session.cipherSuite}" }
    }

    /** WebSocket upgrade over TLS; only "101 Switching Protocols" counts as success. */
    fun testHttpsWebSocket(ip: String, port: Int, sni: String, path: String): String = probe {
        // The Sec-WebSocket-Key is a fresh random 16-byte value, base64-encoded. The server's
        // reply headers are not checked; only the status line is.
        tls(ip, port, sni).use { socket ->
            val key = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
            socket.outputStream.write(("GET $path HTTP/1.1\r\nHost: $sni\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray())
            socket.outputStream.flush()
            // Reads only the status line. For example, "HTTP/1.1 101 Switching Protocols" splits
            // so that field 1 is "101". A closed stream gives null, which becomes an EOFException
            // that probe turns into a ❌ line.
            val status = socket.inputStream.bufferedReader().readLine() ?: throw EOFException("no response")
            (if (status.split(" ").getOrNull(1) == "101") "✅ " else "❌ ") + status
        }
    }

    /** TCP connect to [ip] (or 127.0.0.1, see [loopbackFixedAddresses]), then a TLS handshake with [sni]. */
    private fun tls(ip: String, port: Int, sni: String): SSLSocket {
        // The raw socket is created outside the try so the catch can close it if the connect, the
        // TLS layering or the handshake fails.
        val raw = Socket()
        try {
            raw.connect(InetSocketAddress(target(ip), port), TIMEOUT_MS)
            // soTimeout limits every read, including those during the handshake, so a silent
            // server fails after TIMEOUT_MS instead of hanging.
            raw.soTimeout = TIMEOUT_MS
            // Layers TLS over the socket that is already connected, with sni as the peer host
            // name. autoClose is true, so closing the TLS socket also closes raw.
            val socket = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, sni, port, true) as SSLSocket
            // The SNI list is replaced with exactly one entry, sni.
            socket.sslParameters = socket.sslParameters.apply { serverNames = listOf(SNIHostName(sni)) }
            socket.startHandshake()
            // On success the caller owns the returned socket and must close it; the probes do this
            // with use.
            return socket
        } catch (e: Exception) {
            raw.close()
            throw e
        }
    }

    /**
     * The port-80 and port-443 scans share scan and the same address list; only the port differs.
     */
    suspend fun cleanIPs80(): List<String> = scan(80)

    suspend fun cleanIPs443(): List<String> = scan(443)

    /** CDN addresses that accept a TCP connection on [port], probed in parallel, in list order. */
    private suspend fun scan(port: Int): List<String> = coroutineScope {
        // Each address gets its own coroutine on Dispatchers.IO. A scan therefore lasts about as
        // long as its slowest connect, at most around SCAN_TIMEOUT_MS, rather than the sum of all
        // connects.
        CDN_IPS.map { ip ->
            async(Dispatchers.IO) {
                // takeIf turns a successful connect into the address and a failed one into null.
                // Every exception counts as unreachable, so one bad address does not fail the
                // scan.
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

    /**
     * Runs on Dispatchers.IO because each section does blocking network or file work. The report is
     * built in memory and written once at the end, so an exception that escapes a section leaves no
     * file.
     */
    suspend fun generate(context: Context): File = withContext(Dispatchers.IO) {
        // Every section appends to this one builder; nothing touches the disk until the end.
        val sb = StringBuilder()
        sb.appendLine("═══════════════════════════════════════════")
        sb.appendLine("  TALRARIO Diagnostic Report")
        // Locale.US keeps the date format stable whatever the device locale is. Z prints a numeric
        // offset such as +0300.
        sb.appendLine("  Generated: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())}")
        sb.appendLine("═══════════════════════════════════════════")
        sb.appendLine()

        // ── Device info ───────────────────────────────────────────────────
        sb.appendLine("── 1. DEVICE INFO ──")
        sb.appendLine("  Model: ${Build.MANUFACTURER} ${Build.MODEL}")
        sb.appendLine("  Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        sb.appendLine("  Locale: ${Locale.getDefault()}")
        sb.appendLine("  App version: ${getAppVersion(context)}")
        sb.appendLine()

        // ── Network ───────────────────────────────────────────────────────
        sb.appendLine("── 2. NETWORK INFO ──")
        // as? yields null when the service is unavailable, so each field falls back to its placeholder
        // instead of throwing.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // The placeholders apply only when tm or the returned value is null. An empty string is
        // printed as it is.
        val operator = tm?.networkOperatorName ?: "unknown"
        // Country codes are upper-cased, so "fi" becomes "FI".
        val simCountry = tm?.simCountryIso?.uppercase() ?: "?"
        val netCountry = tm?.networkCountryIso?.uppercase() ?: "?"
        sb.appendLine("  Operator: $operator")
        sb.appendLine("  SIM country: $simCountry")
        sb.appendLine("  Network country: $netCountry")

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // These values describe the default network at the moment the report is built.
        val activeNet = cm?.activeNetwork
        val caps = cm?.getNetworkCapabilities(activeNet)
        // Order matters here. A network carrying both Wi-Fi and VPN transports reports "Wi-Fi", so the
        // separate VPN transport line keeps that flag visible. Null capabilities give "Unknown" and
        // false.
        val netType = when {
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "Wi-Fi"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Mobile"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "VPN"
            else -> "Unknown"
        }
        val hasInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val isVpn = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        sb.appendLine("  Network type: $netType")
        sb.appendLine("  Has internet: $hasInternet")
        sb.appendLine("  VPN transport: $isVpn")
        sb.appendLine()

        // ── DNS tests ─────────────────────────────────────────────────────
        sb.appendLine("── 3. DNS RESOLUTION ──")
        // Each domain is resolved in turn, so one slow lookup delays every section that follows.
        val domains = listOf(
            "google.com",
            "youtube.com",
            "instagram.com",
            "frontdoor.example",
            "homepage.example",
        )
        for (domain in domains) {
            val dns = testDns(domain)
            sb.appendLine("  $domain → $dns")
        }
        sb.appendLine()

        // ── TCP port tests via Cloudflare CDN ───────────────────────────
        sb.appendLine("── 4. TCP CONNECTIVITY (Cloudflare CDN) ──")
        // Each entry pairs a "host:port" string with a label. Only the string decides what is
        // probed; the label is just printed.
        val cfTargets = listOf(
            "104.21.83.22:443" to "CF IPv4 TLS",
            "104.21.83.22:80" to "CF IPv4 HTTP:80",
            "104.21.83.22:8080" to "CF IPv4 HTTP:8080",
            "172.67.167.84:443" to "CF IPv4 TLS (alt)",
            "172.67.167.84:80" to "CF IPv4 HTTP:80 (alt)",
            "203.0.113.10:2443" to "Helsinki VLESS direct",
            "203.0.113.10:8443" to "Helsinki Trojan direct",
        )
        for ((target, label) in cfTargets) {
            // A plain split fits only IPv4 "host:port". An IPv6 literal would split into many parts. A
            // non-numeric port makes toInt throw outside any try, which aborts the whole report.
            val parts = target.split(":")
            val host = parts[0]
            val port = parts[1].toInt()
            // Each connect can wait up to TIMEOUT_MS, so seven unreachable targets add about 35 s
            // to the report.
            val result = testTcp(host, port)
            sb.appendLine("  $label ($target): $result")
        }
        // IPv6
        sb.appendLine("  --- IPv6 ---")
        val cfIpv6Targets = listOf(
            "[2606:4700:3033::ac43:a754]:443" to "CF IPv6 TLS",
            "[2606:4700:3033::ac43:a754]:80" to "CF IPv6 HTTP:80",
            "[2606:4700:3033::ac43:a754]:8080" to "CF IPv6 HTTP:8080",
            "[2606:4700:3037::6815:5316]:443" to "CF IPv6 TLS (alt)",
        )
        for ((target, label) in cfIpv6Targets) {
            // Brackets separate the IPv6 literal from its port, because the address itself contains
            // colons. "[2606:4700:3033::ac43:a754]:443" gives host "2606:4700:3033::ac43:a754" and
            // port 443.
            val host = target.substringAfter("[").substringBefore("]")
            val port = target.substringAfter("]:").toInt()
            val result = testTcp(host, port)
            sb.appendLine("  $label ($target): $result")
        }
        sb.appendLine()

        // ── HTTP tests through tunnel ─────────────────────────────────────
        sb.appendLine("── 5. HTTP FETCH (through tunnel) ──")
        // These requests use the plain client with no proxy, so they take whatever route the
        // system gives this app's sockets.
        val httpTargets = listOf(
            "http://www.gstatic.com/generate_204" to "Google 204",
            "https://ipapi.co/json" to "IP check",
            "https://www.youtube.com" to "YouTube",
            "https://www.instagram.com" to "Instagram",
        )
        // The label and URL go on one line, and the result on an indented line below.
        for ((url, label) in httpTargets) {
            val result = testHttp(url)
            sb.appendLine("  $label ($url):")
            sb.appendLine("    $result")
        }
        sb.appendLine()

        // ── SOCKS5 proxy test ─────────────────────────────────────────────
        sb.appendLine("── 6. SOCKS5 PROXY STATUS ──")
        // Checks only that something accepts TCP connections on the SOCKS5 port. Section 7 tests
        // whether requests actually go through the proxy.
        sb.appendLine("  127.0.0.1:10808 (xray SOCKS5): ${testTcp("127.0.0.1", XrayEngine.SOCKS5_PORT)}")
        sb.appendLine()

        // ── Cloudflare clean IP scan ─────────────────────────────────────
        sb.appendLine("── 6b. CLOUDFLARE CLEAN IP SCAN ──")
        // A failure in either scan or in the follow-up probes ends this section with a single error
        // line, and the later sections still run.
        try {
            val t0 = System.currentTimeMillis()
            // runBlocking holds the current IO thread until the scan returns. Each elapsed time
            // therefore covers that scan's full duration, and the 443 scan starts only after the 80
            // scan ends.
            val clean80 = runBlocking { cleanIPs80() }
            val elapsed80 = System.currentTimeMillis() - t0
            // An empty scan prints "NONE FOUND ❌"; otherwise the reachable addresses are joined
            // with commas and followed by ✅.
            sb.appendLine("  Port 80 (${elapsed80}ms): ${if (clean80.isEmpty()) "NONE FOUND ❌" else "${clean80.joinToString(", ")} ✅"}")

            val t1 = System.currentTimeMillis()
            val clean443 = runBlocking { cleanIPs443() }
            val elapsed443 = System.currentTimeMillis() - t1
            sb.appendLine("  Port 443 (${elapsed443}ms): ${if (clean443.isEmpty()) "NONE FOUND ❌" else "${clean443.joinToString(", ")} ✅"}")

            // Test HTTP via any found clean IP
            val testIp = clean80.firstOrNull() ?: clean443.firstOrNull()
            // A port-80 result takes precedence over port 443. The follow-up probes run only when a
            // scan found at least one address; otherwise this section has just the two scan lines.
            if (testIp != null) {
                // The following requests go to the found address, with a fixed Host header, so the
                // CDN routes them by name while the TCP connection goes to the address itself.
                sb.appendLine("  Testing HTTP via clean IP $testIp...")
                // Direct HTTP requests with an explicit Host header
                val httpResult = testHttpDirect("http://$testIp:80/cdn-ws", mapOf("Host" to "frontdoor.example"))
                sb.appendLine("    HTTP $testIp:80/cdn-ws (Host:frontdoor.example): $httpResult")
                val httpResult8080 = testHttpDirect("http://$testIp:8080/cdn-ws", mapOf("Host" to "frontdoor.example"))
                sb.appendLine("    HTTP $testIp:8080/cdn-ws (Host:frontdoor.example): $httpResult8080")
                // Also test the TLS handshake through the clean IP
                val tlsResult = testTlsHandshake(testIp, 443, "frontdoor.example")
                // The TLS check goes to port 443 of the chosen address, even when that address was
                // found only by the port-80 scan.
                sb.appendLine("    TLS $testIp:443 (SNI:frontdoor.example): $tlsResult")
            }
        } catch (e: Exception) {
            // Only the exception message is printed; a null message appears as "null".
            sb.appendLine("  Scan error: ${e.message}")
        }
        sb.appendLine()

        // ── HTTPS WebSocket test ─────────────────────────────────────────
        sb.appendLine("── 6b2. HTTPS WEBSOCKET TEST (frontdoor.example:443) ──")
        // Each WebSocket probe reports its own failure through probe, so one failing address does
        // not stop the others from being tried.
        try {
            // Test WebSocket via Cloudflare CDN IPs
            for (cdnIp in listOf("104.21.83.22", "172.67.167.84")) {
                val wsResult = testHttpsWebSocket(cdnIp, 443, "frontdoor.example", "/cdn-ws")
                sb.appendLine("  HTTPS WS $cdnIp:443 (SNI:frontdoor.example, path:/cdn-ws): $wsResult")
            }
            // Also test via the domain name
            val wsResultDomain = testHttpsWebSocket("frontdoor.example", 443, "frontdoor.example", "/cdn-ws")
            // By-name variant: target leaves a host name unchanged, so this probe reaches the real
            // host even when the loopback switch is on.
            sb.appendLine("  HTTPS WS frontdoor.example:443 (path:/cdn-ws): $wsResultDomain")
        } catch (e: Exception) {
            sb.appendLine("  Error: ${e.message}")
        }
        sb.appendLine()

        // ── Active xray config ────────────────────────────────────────────
        sb.appendLine("── 6c. XRAY CONFIG (actual) ──")
        try {
            // Reads the engine config from the app's private files directory. A missing file is
            // reported as the engine not having been started.
            val configFile = File(context.filesDir, "xray_config.json")
            if (configFile.exists()) {
                // readText loads the whole config into memory before the masking runs.
                val json = configFile.readText()
                // Mask ids and passwords
                val masked = json.replace(Regex("\"id\":\\s*\"[^\"]+\""), "\"id\": \"<UUID>\"")
                    .replace(Regex("\"password\":\\s*\"[^\"]+\""), "\"password\": \"<PASS>\"")
                // The cut is made on the masked text, but the length check and the reported total use
                // the unmasked text. The two counts can therefore differ slightly.
                sb.appendLine(masked.take(2000))
                if (json.length > 2000) sb.appendLine("  ... (truncated, ${json.length} bytes total)")
            } else {
                sb.appendLine("  xray_config.json NOT FOUND (xray not started?)")
            }
        } catch (e: Exception) {
            sb.appendLine("  Error reading config: ${e.message}")
        }
        sb.appendLine()

        // ── Last 20 lines of xray log ─────────────────────────────────────
        sb.appendLine("── 6d. XRAY LOG (recent) ──")
        try {
            val logFile = File(context.filesDir, "xray_output.log")
            if (logFile.exists()) {
                // readLines loads the whole file before the last 20 lines are kept. Logs shorter than
                // 20 lines are printed in full.
                val lines = logFile.readLines().takeLast(20)
                // Each log line is indented by two spaces, matching the rest of the report.
                for (line in lines) {
                    sb.appendLine("  $line")
                }
            } else {
                sb.appendLine("  No xray log file found")
            }
        } catch (e: Exception) {
            sb.appendLine("  Error: ${e.message}")
        }
        sb.appendLine()

        // ── HTTP via SOCKS5 (direct) ──────────────────────────────────────
        sb.appendLine("── 7. HTTP VIA SOCKS5 (direct xray test) ──")
        // One cleartext URL and one https URL, so both plain and TLS traffic through the proxy are
        // covered. When nothing listens on the port, the line shows the exception name, such as
        // ConnectException.
        sb.appendLine("  generate_204 via SOCKS5:10808: ${testHttpViaSocks5("http://www.gstatic.com/generate_204")}")
        sb.appendLine("  ipapi.co/ip via SOCKS5:10808: ${testHttpViaSocks5("https://ipapi.co/ip")}")
        sb.appendLine()

        // ── Network interfaces ────────────────────────────────────────────
        sb.appendLine("── 8. NETWORK INTERFACES ──")
        try {
            // getNetworkInterfaces may return null when no interface is found. Calling
            // hasMoreElements on that null throws, and the catch below reports it as an error
            // line.
            val ifaces = NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                val iface = ifaces.nextElement()
                // Only interfaces that are up and have at least one address are listed.
                if (iface.isUp) {
                    // For IPv6 link-local addresses, hostAddress may carry a scope suffix, such as
                    // "%wlan0".
                    val addrs = Collections.list(iface.inetAddresses).map { it.hostAddress }
                    if (addrs.isNotEmpty()) {
                        sb.appendLine("  ${iface.name}: ${addrs.joinToString(", ")}")
                    }
                }
            }
        } catch (e: Exception) {
            sb.appendLine("  Error: ${e.message}")
        }

        sb.appendLine()
        sb.appendLine("═══════════════════════════════════════════")
        sb.appendLine("  END OF REPORT")
        sb.appendLine("═══════════════════════════════════════════")

        // Save to file
        val dir = File(context.getExternalFilesDir(null), "diagnostics")
        // The result of mkdirs is ignored. If the directory is missing, writeText throws and the call
        // fails instead of returning a file.
        dir.mkdirs()
        // The millisecond timestamp gives each report its own file name, so earlier reports are not
        // overwritten.
        val file = File(dir, "vpn-diagnostic-${System.currentTimeMillis()}.txt")
        // The report is written to app-specific external storage, which needs no storage
        // permission. writeText encodes the text as UTF-8, so the box-drawing and emoji characters
        // are kept.
        file.writeText(sb.toString())

        Log.i("DiagReport", "Report saved: ${file.absolutePath}")
        // The file is the result of the withContext block, so generate returns it after switching
        // back from the IO dispatcher.
        file
    }
}
