package com.talrario.android.service

import android.content.Context
import android.util.Log
import com.talrario.android.domain.model.TrafficStats
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the xray binary for VLESS|REALITY and Trojan protocols.
 * Manages its own Process and provides SOCKS5 at 127.0.0.1:10808.
 */
@Singleton
class XrayEngine @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "XrayEngine"
        private const val XRAY_ASSET_NAME = "xray"
        /**
         * Wraps only the startXrayProcess step of connect. That step sleeps 800 ms, then makes up
         * to six probes with 400 ms sleeps, each probe costing up to about 300 ms, which stays
         * below this limit.
         */
        const val CONNECT_TIMEOUT_MS = 15_000L

        /**
         * The same constant feeds the socks inbound in buildXrayConfig, the readiness probe and
         * the cleanup in stopXrayProcess, so changing it moves all three together.
         */
        const val SOCKS5_PORT = 10808

        /** Path to the xray binary in the nativeLibraryDir (from jniLibs) */
        private fun xrayBinPath(context: Context) =
            File(context.applicationInfo.nativeLibraryDir, "libxray.so")
    }

    /**
     * Single source of engine state. connect moves it to Connecting, then to Connected or Error,
     * and disconnect moves it through Disconnecting to Disconnected. The force methods set it
     * directly, without the intermediate steps.
     */
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /**
     * Within this class it is only ever reset to an empty TrafficStats in disconnect; nothing here
     * fills it.
     */
    private val _trafficStats = MutableStateFlow(TrafficStats())
    val trafficStats: StateFlow<TrafficStats> = _trafficStats.asStateFlow()

    /**
     * Handle of the running xray. startXrayProcess sets it right after launch, and stopXrayProcess
     * clears it before killing the process.
     */
    private var xrayProcess: Process? = null
    /**
     * Coroutine that drains xray output after a successful start; stopXrayProcess cancels it.
     */
    private var logJob: Job? = null
    /**
     * Runs on the IO dispatcher because the log reader blocks on the process stream. SupervisorJob
     * keeps a failed log job from cancelling the scope used by later starts.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ── Public API ──────────────────────────────────────────────────────────

    suspend fun connect(config: VpnConfig): Result<Unit> {
        // Reconnecting while connected tears down the old process first so the new one can bind
        // the same port. States such as Error or Connecting skip this step.
        if (_state.value is VpnState.Connected) {
            disconnect()
        }
        // Set before switching dispatchers so observers see Connecting at once.
        _state.value = VpnState.Connecting

        // All blocking work, including file writes, Thread.sleep in the start sequence and socket
        // probes, runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                // 1. Prepare xray binary
                val xrayBin = prepareXrayBinary() ?: run {
                    // The reason is UNKNOWN here. Nothing was started, so no teardown runs on this
                    // path.
                    _state.value = VpnState.Error(VpnFailReason.UNKNOWN, "xray binary not found in assets")
                    // return@withContext leaves the whole withContext block, so this failure
                    // becomes connect's result.
                    return@withContext Result.failure(Exception("xray binary not found"))
                }

                // 2. Build and write config
                val configJson = buildXrayConfig(config)
                // Overwrites the same xray_config.json on every connect.
                val configFile = writeConfigFile(configJson)

                // 3. Start xray process
                withTimeout(CONNECT_TIMEOUT_MS) {
                    // A RuntimeException thrown from inside this block is not a timeout, so it
                    // falls to the generic catch below.
                    startXrayProcess(xrayBin, configFile)
                }

                // Reached only after the SOCKS port answered and the process was still alive.
                _state.value = VpnState.Connected(config.protocol, config.serverName)
                Log.i(TAG, "xray connected via ${config.protocol} to ${config.serverHost}")
                Result.success(Unit)

            } catch (e: TimeoutCancellationException) {
                // This catch must stay above the generic one. TimeoutCancellationException is
                // itself an Exception, so swapping the two would send timeouts through
                // classifyError and the generic message.
                stopXrayProcess()
                _state.value = VpnState.Error(VpnFailReason.TIMEOUT, "xray connection timed out")
                Result.failure(e)
            } catch (e: Exception) {
                // Stops the half-started process, if one was stored, and frees the port before the
                // error is published.
                stopXrayProcess()
                // The reason comes from the exception text. startXrayProcess messages embed up to
                // 300 characters of xray output, so words in that output can decide the category.
                val reason = classifyError(e)
                _state.value = VpnState.Error(reason, e.message ?: "Unknown error")
                Log.e(TAG, "xray connect failed: ${e.message}")
                Result.failure(e)
            }
        }
    }

    suspend fun disconnect(): Result<Unit> {
        // Published before the blocking teardown, so observers see Disconnecting during the
        // seconds stopXrayProcess may take.
        _state.value = VpnState.Disconnecting
        return withContext(Dispatchers.IO) {
            // The result is success whether or not the port was freed, because waitForPortFree's
            // return value is ignored inside stopXrayProcess.
            stopXrayProcess()
            _state.value = VpnState.Disconnected
            _trafficStats.value = TrafficStats()
            Log.i(TAG, "xray disconnected")
            Result.success(Unit)
        }
    }

    /** Force-set state directly */
    fun forceDisconnected() {
        // Unlike disconnect, this runs the blocking teardown on the caller's thread and leaves
        // trafficStats unchanged.
        stopXrayProcess()
        _state.value = VpnState.Disconnected
    }

    /**
     * Only sets the state; no process is started or checked.
     */
    fun forceConnected(protocol: VpnProtocol, serverName: String) {
        _state.value = VpnState.Connected(protocol, serverName)
    }

    // ── Internals ───────────────────────────────────────────────────────────

    private fun prepareXrayBinary(): File? {
        // Native binaries from jniLibs are extracted to nativeLibraryDir
        val xrayFile = xrayBinPath(context)
        // Only existence is checked. The executable flag is logged but not tested, so a file that
        // cannot run fails later at ProcessBuilder.start and lands in connect's generic catch.
        if (!xrayFile.exists()) {
            Log.e(TAG, "libxray.so not found at ${xrayFile.absolutePath}. " +
                    "Ensure jniLibs/arm64-v8a/libxray.so is present in the project.")
            return null
        }
        Log.i(TAG, "xray binary found at ${xrayFile.absolutePath}, executable=${xrayFile.canExecute()}")
        return xrayFile
    }

    private fun writeConfigFile(configJson: String): File {
        // Fixed name in app-private storage; each call replaces the previous contents.
        val configFile = File(context.filesDir, "xray_config.json")
        configFile.writeText(configJson)
        return configFile
    }

    private fun startXrayProcess(xrayBin: File, configFile: File) {
        // Equivalent to running the binary with "run -c" and the config path.
        val cmd = arrayOf(
            xrayBin.absolutePath,
            "run",
            "-c", configFile.absolutePath
        )

        // Stderr is merged into stdout so one stream carries all output, both for the crash
        // messages below and for the log reader.
        val process = ProcessBuilder(*cmd)
            .redirectErrorStream(true)
            .start()

        // Stored before the checks, so a throw further down can still be cleaned up by
        // stopXrayProcess in connect's catch.
        xrayProcess = process

        // Let xray start and bind SOCKS5 port
        Thread.sleep(800)

        // Check that process hasn't exited immediately (config error)
        if (!process.isAlive) {
            // The process has exited, so readText returns everything it wrote and then reaches end
            // of stream.
            val output = process.inputStream.bufferedReader().readText()
            Log.e(TAG, "xray crashed immediately. Output:\n$output")
            throw RuntimeException("xray process exited immediately. Output: ${output.take(300)}")
        }

        // Verify SOCKS5 port is actually listening before proceeding
        // With polling: up to 6 attempts with 400ms between = 2.4s additional max
        var portReady = false
        // Each pass probes once. A hit breaks out after confirming the process is alive, a dead
        // process throws with its output, and otherwise the loop sleeps and tries again.
        for (i in 1..6) {
            // Timeline: 800 ms first wait, then up to 6 probes with 400 ms sleeps between them.
            // The logged figure leaves out probe time; a hit on probe 3 logs 2000 ms. If all six
            // probes fail while the process stays alive, the throw below the loop fails the
            // connect.
            if (isSocks5PortReady()) {
                Log.i(TAG, "SOCKS5 port $SOCKS5_PORT ready after ${800 + i * 400}ms")

                // Verify process is STILL alive after port is ready.
                // Zombie ports: another xray instance might own the port but THIS process already crashed.
                if (!process.isAlive) {
                    // Wrapped in try so a failure to read the output does not hide the real error;
                    // an empty string is used instead.
                    val output = try {
                        process.inputStream.bufferedReader().readText()
                    } catch (e: Exception) { "" }
                    Log.e(TAG, "xray died immediately after port became ready (zombie port?). Output:\n$output")
                    throw RuntimeException("xray process died after SOCKS5 port ready — possible zombie. Output: ${output.take(300)}")
                }
                // portReady is only set here, after both the probe and the liveness check passed.
                portReady = true
                break
            }
            // Checked after each failed probe so a crash during the wait surfaces at once with its
            // output, instead of only after all six tries.
            if (!process.isAlive) {
                val output = process.inputStream.bufferedReader().readText()
                Log.e(TAG, "xray died while waiting for SOCKS5 port. Output:\n$output")
                throw RuntimeException("xray died before SOCKS5 port was ready. Output: ${output.take(300)}")
            }
            Log.d(TAG, "SOCKS5 port $SOCKS5_PORT not ready yet, waiting... ($i/6)")
            Thread.sleep(400)
        }
        // Reached only when the process stayed alive through every probe but never accepted a
        // connection.
        if (!portReady) throw RuntimeException("xray SOCKS5 port $SOCKS5_PORT not listening")

        // Start log reader in background (also persist to file for debugging)
        logJob = scope.launch {
            try {
                // The on-disk log is emptied at each successful start.
                val logFile = File(context.filesDir, "xray_output.log")
                logFile.writeText("") // clear on start
                // Reading starts only after the checks, so lines xray wrote during startup are
                // still buffered in the pipe and come out first here.
                process.inputStream.bufferedReader().use { reader ->
                    reader.forEachLine { line ->
                        Log.d(TAG, "xray: $line")
                        try {
                            logFile.appendText("$line\n")
                            // Once the file passes 50000 bytes it is rewritten with its last 50
                            // lines. For example, a 1200-line file reaching 50001 bytes drops to
                            // 50 lines, so the file grows and shrinks in a sawtooth.
                            if (logFile.length() > 50000) {
                                logFile.writeText(logFile.readLines().takeLast(50).joinToString("\n") + "\n")
                            }
                        } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Probe SOCKS5 port to verify it's actually listening.
     * Uses soTimeout=300ms + connect timeout=300ms to avoid long blocks.
     */
    private fun isSocks5PortReady(): Boolean {
        // The outer catch covers socket creation; the inner one covers refusal and timeout of the
        // connect itself.
        return try {
            val socket = Socket()
            try {
                socket.soTimeout = 300
                // A refused connection fails at once, and a silent one gives up after 300 ms,
                // which bounds the cost of each probe.
                socket.connect(InetSocketAddress("127.0.0.1", SOCKS5_PORT), 300)
                // The connection is closed without a SOCKS handshake; only the TCP accept matters
                // for readiness.
                socket.close()
                true
            } catch (e: Exception) {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun stopXrayProcess() {
        // Cancel marks the job as cancelled. The blocking read itself ends when the process exits
        // and its stream reaches end of file.
        logJob?.cancel()
        logJob = null
        // The handle is read and cleared first, so a second call finds null and goes straight to
        // the port cleanup.
        val proc = xrayProcess
        xrayProcess = null
        if (proc != null) {
            // 1. Try graceful shutdown
            proc.destroy()
            // 2. Wait up to 2 seconds for graceful exit
            val exited = try {
                // Returns false if the process is still running after 2 s; an interrupt is also
                // treated as not exited.
                proc.waitFor(2, TimeUnit.SECONDS)
            } catch (_: Exception) { false }
            // 3. Force kill if still alive
            if (!exited) {
                Log.w(TAG, "xray didn't exit in 2s, destroyForcibly()")
                // After the forced kill, the wait is capped at 1 s and its result is not checked.
                proc.destroyForcibly()
                try { proc.waitFor(1, TimeUnit.SECONDS) } catch (_: Exception) {}
            }
        }
        // 4. Clean up SOCKS5 port anyway
        killPort(SOCKS5_PORT)
        // 5. Wait for port to be free before proceeding
        waitForPortFree(SOCKS5_PORT, 1500)
    }

    /**
     * Best-effort kill process using a specific port via shell.
     */
    internal fun killPort(port: Int) {
        // Two independent shell steps, each with its own catch, so a failure of the first still
        // lets the second run.
        try {
            // Try fuser first
            val fuseProc = Runtime.getRuntime().exec(
                arrayOf("sh", "-c", "fuser -k $port/tcp 2>/dev/null; fuser -k $port/tcp6 2>/dev/null")
            )
            // The wait result is ignored; destroy stops the shell if it is still running after 2
            // s.
            fuseProc.waitFor(2, TimeUnit.SECONDS)
            fuseProc.destroy()
            Log.i(TAG, "killPort($port): fuser completed")
        } catch (e: Exception) {
            Log.d(TAG, "killPort($port) fuser failed (expected on some devices): ${e.message}")
        }
        // Also try pkill by library name as fallback
        try {
            // This matches by command line, not by port. Any process whose command line contains
            // either library name is signalled, whatever port it uses.
            val pkillProc = Runtime.getRuntime().exec(
                arrayOf("sh", "-c", "pkill -f libhysteria2.so 2>/dev/null; pkill -f libxray.so 2>/dev/null")
            )
            pkillProc.waitFor(2, TimeUnit.SECONDS)
            pkillProc.destroy()
            Log.i(TAG, "killPort($port): pkill completed")
        } catch (e: Exception) {
            Log.d(TAG, "killPort($port) pkill failed: ${e.message}")
        }
    }

    /**
     * Wait until a port is no longer in use (actively closed).
     * Returns true if port is free within maxWaitMs.
     */
    internal fun waitForPortFree(port: Int, maxWaitMs: Long): Boolean {
        // Measured with wall-clock time, so a clock change during the wait can shorten or stretch
        // it.
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < maxWaitMs) {
            try {
                val socket = Socket()
                socket.soTimeout = 100
                // A successful connect means something still listens, so the loop sleeps 200 ms
                // and retries. Any exception counts as free. With 1500 ms and instant connects
                // that is 8 tries, at 0, 200 and so on up to 1400 ms.
                socket.connect(InetSocketAddress("127.0.0.1", port), 100)
                socket.close()
                // Successfully connected = port is STILL in use
            } catch (e: Exception) {
                // Connection failed = port is free
                Log.i(TAG, "waitForPortFree($port): port free after ${System.currentTimeMillis() - start}ms")
                return true
            }
            Thread.sleep(200)
        }
        Log.w(TAG, "waitForPortFree($port): port still in use after ${maxWaitMs}ms!")
        // stopXrayProcess ignores this false result and proceeds anyway.
        return false
    }

    /**
     * Build xray JSON config based on protocol.
     * Config uses "streamSettings" with "network" field.
     */
    fun buildXrayConfig(config: VpnConfig): String {
        Log.i(TAG, "buildXrayConfig: protocol=${config.protocol}, host=${config.serverHost}:${config.serverPort}")
        // Secrets are masked: uuid and password appear as *** or null, and only the first 12
        // characters of the reality public key are logged.
        Log.i(TAG, "  uuid=${if (config.uuid != null) "***" else null}, password=${if (config.password != null) "***" else null}")
        Log.i(TAG, "  sni=${config.sni}, publicKey=${config.realityPublicKey?.take(12)}..., shortId=${config.realityShortId}")
        Log.i(TAG, "  transport=${config.transport}, wsPath=${config.wsPath}, allTrafficMode=${config.allTrafficMode}")
        // Every builder tags its outbound "proxy", the tag the final routing rule targets, so a
        // new protocol branch must do the same. CLOAK_OPENVPN and AUTO reuse the hysteria2
        // outbound.
        val outbound = when (config.protocol) {
            VpnProtocol.VLESS_REALITY -> buildVlessRealityOutbound(config)
            VpnProtocol.TROJAN -> buildTrojanOutbound(config)
            VpnProtocol.HYSTERIA2 -> buildHysteria2Outbound(config)
            VpnProtocol.AMNEZIAWG -> buildWireguardOutbound(config)
            VpnProtocol.CLOAK_OPENVPN -> buildHysteria2Outbound(config)
            VpnProtocol.AUTO -> buildHysteria2Outbound(config)
        }

        val root = JSONObject()

        // Log level
        val log = JSONObject()
        log.put("loglevel", "info")
        root.put("log", log)

        // The two branches differ in which domains go to the local resolver entry and in whether a
        // third server is added.
        if (config.allTrafficMode) {
            // === ALL TRAFFIC MODE DNS ===
            val dns = JSONObject()
            val servers = JSONArray()
            // Primary DNS — Google
            val googleDns = JSONObject()
            googleDns.put("address", "8.8.8.8")
            googleDns.put("port", 53)
            servers.put(googleDns)
            // Own domains → local DNS
            val localDns = JSONObject()
            // This entry applies only to the domains listed with it; other names go to the other
            // servers.
            localDns.put("address", "localhost")
            val localDomains = JSONArray()
            localDomains.put("domain:app-backend.example")
            localDomains.put("domain:app-mirror.example")
            localDns.put("domains", localDomains)
            servers.put(localDns)
            // 1.1.1.1 as secondary fallback
            servers.put("1.1.1.1")
            dns.put("servers", servers)
            dns.put("queryStrategy", "UseIP")
            root.put("dns", dns)
        } else {
            // === SMART SPLIT DNS (default) ===
            val dns = JSONObject()
            val servers = JSONArray()
            // Primary DNS — Google
            val googleDns = JSONObject()
            googleDns.put("address", "8.8.8.8")
            googleDns.put("port", 53)
            servers.put(googleDns)
            // RU domains → local DNS
            val localDns = JSONObject()
            localDns.put("address", "localhost")
            val ruDomains = JSONArray()
            // This DNS list and the direct list in rule 4 are separate arrays with overlapping
            // entries; editing one does not change the other.
            for (d in listOf(
                // ── Official RU-domain zones ──
                "domain:ru", "domain:su", "domain:xn--p1ai",
                // ── Our infrastructure ──
                "domain:app-backend.example",
                // Yandex
                "domain:yandex.net", "domain:yastatic.net",
                // VK
                "domain:vk.com", "domain:vk.me",
                // Mail.ru Group
                "domain:mail.ru",
                // Banks
                "domain:sberbank.ru",
                "domain:tinkoff.ru", "domain:tbank.ru",
                // Government
                "domain:gosuslugi.ru", "domain:mos.ru",
                // E-commerce
                "domain:ozon.ru", "domain:wildberries.ru", "domain:avito.ru",
                // Telecom
                "domain:mts.ru", "domain:megafon.ru", "domain:beeline.ru",
                // Entertainment & streaming
                "domain:kinopoisk.ru", "domain:ivi.ru", "domain:okko.tv",
                // Maps & navigation
                "domain:2gis.ru",
                // Job sites
                "domain:hh.ru", "domain:habr.com",
            )) {
                ruDomains.put(d)
            }
            localDns.put("domains", ruDomains)
            servers.put(localDns)
            dns.put("servers", servers)
            dns.put("queryStrategy", "UseIP")
            root.put("dns", dns)
        }

        val inbounds = JSONArray()

        // SOCKS5 inbound for tun2socks
        val socksInbound = JSONObject()
        // rule 1 matches DNS traffic by this tag through inboundTag.
        socksInbound.put("tag", "socks-in")
        socksInbound.put("port", SOCKS5_PORT)
        socksInbound.put("listen", "127.0.0.1")
        socksInbound.put("protocol", "socks")
        val socksSettings = JSONObject()
        socksSettings.put("auth", "noauth")
        // UDP relay is enabled so UDP flows, including DNS on port 53, reach the routing rules.
        socksSettings.put("udp", true)
        socksInbound.put("settings", socksSettings)
        // routeOnly=true: sniffed domains are used for routing only, destination is not overridden
        val sniffing = JSONObject()
        sniffing.put("enabled", true)
        val destOverride = JSONArray()
        destOverride.put("http")
        destOverride.put("tls")
        destOverride.put("quic")
        sniffing.put("destOverride", destOverride)
        // With routeOnly, sniffed domain names are used for rule matching, while connections still
        // go to the original destination address.
        sniffing.put("routeOnly", true)
        socksInbound.put("sniffing", sniffing)

        inbounds.put(socksInbound)
        root.put("inbounds", inbounds)

        val outbounds = JSONArray()

        // The proxy outbound is placed first in the array, ahead of direct, block and dns-out.
        outbounds.put(outbound)

        // direct — used for RU domains
        val directOut = JSONObject()
        directOut.put("tag", "direct")
        directOut.put("protocol", "freedom")
        outbounds.put(directOut)

        // block — blackhole
        val blockOut = JSONObject()
        blockOut.put("tag", "block")
        blockOut.put("protocol", "blackhole")
        outbounds.put(blockOut)

        // dns-out — handles DNS queries
        val dnsOut = JSONObject()
        dnsOut.put("tag", "dns-out")
        dnsOut.put("protocol", "dns")
        outbounds.put(dnsOut)

        root.put("outbounds", outbounds)

        // Routing — rules evaluated TOP-TO-BOTTOM, first match wins.
        val routing = JSONObject()
        routing.put("domainStrategy", "IPIfNonMatch")
        val rules = JSONArray()

        // Rule 1: DNS (UDP port 53) from the SOCKS inbound → dns-out
        val dnsOutRule = JSONObject()
        dnsOutRule.put("type", "field")
        dnsOutRule.put("inboundTag", JSONArray().put("socks-in"))
        // Ports are given as strings here and in the later rules.
        dnsOutRule.put("port", "53")
        dnsOutRule.put("network", "udp")
        dnsOutRule.put("outboundTag", "dns-out")
        rules.put(dnsOutRule)

        // Rule 1c: All traffic mode — UDP DNS goes through proxy
        if (config.allTrafficMode) {
            val udpProxyDnsRule = JSONObject()
            udpProxyDnsRule.put("type", "field")
            udpProxyDnsRule.put("outboundTag", "proxy")
            udpProxyDnsRule.put("port", "53")
            udpProxyDnsRule.put("network", "udp")
            rules.put(udpProxyDnsRule)
        }

        // Rule 2: VPN server domains → direct
        val vpnDomainRule = JSONObject()
        // Sends the listed domains direct in both modes. It sits above the block and RU rules, so
        // it wins for these names because the first matching rule is used.
        vpnDomainRule.put("type", "field")
        vpnDomainRule.put("outboundTag", "direct")
        val vpnDomains = JSONArray()
        vpnDomains.put("domain:app-backend.example")
        vpnDomains.put("domain:app-mirror.example")
        vpnDomainRule.put("domain", vpnDomains)
        rules.put(vpnDomainRule)

        // Rule 3: QUIC UDP (port 443) for Google/YouTube domains → block
        val quicBlockRule = JSONObject()
        // For example, a UDP/443 flow sniffed as one of these domains matches here before rule 5
        // and is dropped. Over TCP the same domain skips this rule and reaches rule 6.
        quicBlockRule.put("type", "field")
        quicBlockRule.put("outboundTag", "block")
        quicBlockRule.put("network", "udp")
        quicBlockRule.put("port", "443")
        val googleDomains = JSONArray()
        googleDomains.put("domain:googlevideo.com")
        googleDomains.put("domain:youtube.com")
        googleDomains.put("domain:ytimg.com")
        googleDomains.put("domain:ggpht.com")
        googleDomains.put("domain:googleapis.com")
        googleDomains.put("domain:gvt1.com")
        quicBlockRule.put("domain", googleDomains)
        rules.put(quicBlockRule)

        // Rule 4: RU domains → direct
        // ONLY runs in smart-split mode. In all-traffic mode, everything goes through proxy.
        if (!config.allTrafficMode) {
            val ruDirectRule = JSONObject()
            ruDirectRule.put("type", "field")
            ruDirectRule.put("outboundTag", "direct")
            val ruDomains = JSONArray()
            // ── Official RU TLD zones ──
            ruDomains.put("regexp:\\.ru$")
            ruDomains.put("regexp:\\.su$")
            // ── Our infrastructure ──
            ruDomains.put("domain:app-backend.example")
            // ── Popular sites & streaming services ──
            for (d in listOf(
                "domain:kiro.dev", "domain:kiro.ai",
                "domain:kinopoisk.ru", "domain:ivi.ru",
                "domain:okko.tv", "domain:okko.ru",
                "domain:more.tv", "domain:premier.one",
                "domain:start.ru", "domain:wink.ru",
                "domain:kion.ru", "domain:amediateka.ru",
                "domain:megogo.net",
                // ── TV channels & media ──
                "domain:rutube.ru", "domain:smotrim.ru", "domain:russia.tv",
                "domain:ntv.ru", "domain:match.tv", "domain:sportbox.ru",
                // ── Search & mail ──
                "domain:yandex.ru", "domain:yandex.com", "domain:ya.ru",
                "domain:yastatic.net",
                // ── Government ──
                "domain:gosuslugi.ru", "domain:mos.ru",
            )) {
                ruDomains.put(d)
            }
            ruDirectRule.put("domain", ruDomains)
            rules.put(ruDirectRule)
        }

        // Rule 5: UDP port 443 for non-Google domains → direct
        // ONLY in smart-split mode, as rule 4; in all-traffic mode UDP/443 goes through proxy.
        if (!config.allTrafficMode) {
            val udpDirectRule = JSONObject()
            udpDirectRule.put("type", "field")
            udpDirectRule.put("outboundTag", "direct")
            // Trace in smart-split mode for UDP/443: a host ending in .ru stops at rule 4
            // (direct), a listed video domain stops at rule 3 (block), and anything else lands
            // here (direct). In all-traffic mode that last case reaches rule 6 (proxy).
            udpDirectRule.put("port", "443")
            udpDirectRule.put("network", "udp")
            // No domain filter → catches all other UDP/443 traffic
            rules.put(udpDirectRule)
        }

        // Rule 6: Everything else → proxy
        val proxyRule = JSONObject()
        proxyRule.put("type", "field")
        proxyRule.put("outboundTag", "proxy")
        // Catch-all with no domain or port filter, so every TCP or UDP flow not matched above ends
        // here.
        proxyRule.put("network", "tcp,udp")
        rules.put(proxyRule)

        routing.put("rules", rules)
        root.put("routing", routing)

        // Pretty-printed with an indent of 2.
        return root.toString(2)
    }

    private fun buildHysteria2Outbound(c: VpnConfig): JSONObject {
        val ob = JSONObject()
        ob.put("tag", "proxy")
        ob.put("protocol", "hysteria2")
        val settings = JSONObject()
        val servers = JSONArray()
        val server = JSONObject()
        server.put("address", c.serverHost)
        server.put("port", c.serverPort)
        // A null password becomes an empty string instead of failing the build.
        server.put("password", c.password ?: "")
        servers.put(server)
        settings.put("servers", servers)
        ob.put("settings", settings)
        // streamSettings
        val stream = JSONObject()
        stream.put("network", "hysteria2")
        stream.put("security", "tls")
        val tls = JSONObject()
        // Without sni, the TLS server name falls back to the server host.
        tls.put("serverName", c.sni ?: c.serverHost)
        stream.put("tlsSettings", tls)
        ob.put("streamSettings", stream)
        return ob
    }

    private fun buildVlessRealityOutbound(c: VpnConfig): JSONObject {
        val ob = JSONObject()
        ob.put("tag", "proxy")
        ob.put("protocol", "vless")

        val settings = JSONObject()
        val vnext = JSONArray()
        val server = JSONObject()

        // Example: transport "ws", tlsFragment false, frontingDomain "cdn.example.net" gives the
        // address cdn.example.net. With tlsFragment true the socket goes to serverHost even when
        // frontingDomain is set.
        val address = if (c.transport == "ws" && !c.tlsFragment) {
            // WS without fragment: connect to the fronting domain if one is set
            c.frontingDomain ?: c.serverHost
        } else {
            c.serverHost
        }
        server.put("address", address)
        server.put("port", c.serverPort)

        val users = JSONArray()
        val user = JSONObject()
        // A null uuid becomes an empty id.
        user.put("id", c.uuid ?: "")
        user.put("encryption", "none")
        users.put(user)
        server.put("users", users)
        vnext.put(server)
        settings.put("vnext", vnext)
        ob.put("settings", settings)

        // streamSettings with network field
        val stream = JSONObject()
        // Only the exact string "ws" selects WebSocket; any other value, including null, takes the
        // reality branch.
        if (c.transport == "ws") {
            stream.put("network", "ws")
            // WebSocket settings
            val ws = JSONObject()
            ws.put("path", c.wsPath ?: "/")
            val headers = JSONObject()
            // Host header
            headers.put("Host", c.wsHost ?: c.sni ?: c.serverHost)
            ws.put("headers", headers)
            stream.put("wsSettings", ws)

            // Both branches use TLS with the same serverName chain. Fragment mode adds a
            // randomized fingerprint and an h2 and http/1.1 ALPN list.
            if (!c.tlsFragment) {
                // TLS on the WebSocket transport too, named for the host the socket goes to
                stream.put("security", "tls")
                stream.put("tlsSettings", JSONObject().put("serverName", c.frontingDomain ?: c.sni ?: c.serverHost))
            } else {
                // TLS Fragment mode: xray does its own TLS to the server
                stream.put("security", "tls")
                val tls = JSONObject()
                tls.put("serverName", c.frontingDomain ?: c.sni ?: c.serverHost)
                tls.put("fingerprint", "randomized")
                tls.put("alpn", JSONArray().put("h2").put("http/1.1"))
                stream.put("tlsSettings", tls)
            }
        } else {
            // DIRECT mode: tcp + reality transport
            stream.put("network", "tcp")
            stream.put("security", "reality")
            val reality = JSONObject()
            // Without sni, a fixed default server name is used in the reality handshake.
            reality.put("serverName", c.sni ?: "www.microsoft.com")
            reality.put("fingerprint", "chrome")
            reality.put("show", false)
            // A missing key or short id becomes an empty string.
            reality.put("publicKey", c.realityPublicKey ?: "")
            reality.put("shortId", c.realityShortId ?: "")
            reality.put("spiderX", "/")
            stream.put("realitySettings", reality)
        }

        ob.put("streamSettings", stream)
        return ob
    }

    private fun buildTrojanOutbound(c: VpnConfig): JSONObject {
        val ob = JSONObject()
        ob.put("tag", "proxy")
        ob.put("protocol", "trojan")

        val settings = JSONObject()
        val servers = JSONArray()
        val server = JSONObject()
        server.put("address", c.serverHost)
        server.put("port", c.serverPort)
        server.put("password", c.password ?: "")
        servers.put(server)
        settings.put("servers", servers)
        ob.put("settings", settings)

        // streamSettings
        val stream = JSONObject()
        // The transport is always plain TCP with TLS on top.
        stream.put("network", "tcp")
        stream.put("security", "tls")
        val tls = JSONObject()
        tls.put("serverName", c.sni ?: c.serverHost)
        tls.put("fingerprint", "chrome")
        // The ALPN list is offered in order: h2, then http/1.1.
        tls.put("alpn", JSONArray().put("h2").put("http/1.1"))
        stream.put("tlsSettings", tls)
        ob.put("streamSettings", stream)

        return ob
    }

    private fun buildWireguardOutbound(c: VpnConfig): JSONObject {
        val ob = JSONObject()
        ob.put("tag", "proxy")
        ob.put("protocol", "wireguard")

        val settings = JSONObject()
        // For this protocol the password field carries the secret key, and the uuid field carries
        // the peer public key.
        settings.put("secretKey", c.password ?: "")
        settings.put("address", JSONArray().put("10.0.0.2/32"))
        val peers = JSONArray()
        val peer = JSONObject()
        peer.put("publicKey", c.uuid ?: "")
        peer.put("endpoint", "${c.serverHost}:${c.serverPort}")
        peer.put("allowedIPs", JSONArray().put("0.0.0.0/0"))
        peers.put(peer)
        settings.put("peers", peers)
        ob.put("settings", settings)

        return ob
    }

    fun classifyError(e: Exception): VpnFailReason {
        // The first match wins, so a message containing both "timeout" and "auth" yields TIMEOUT,
        // and a null message yields UNKNOWN. For example, "xray SOCKS5 port 10808 not listening"
        // matches no keyword and yields UNKNOWN.
        return when {
            e is TimeoutCancellationException -> VpnFailReason.TIMEOUT
            e.message?.contains("timeout", ignoreCase = true) == true -> VpnFailReason.TIMEOUT
            e.message?.contains("auth", ignoreCase = true) == true -> VpnFailReason.AUTH_FAILED
            e.message?.contains("unreachable", ignoreCase = true) == true ->
                VpnFailReason.SERVER_UNREACHABLE
            else -> VpnFailReason.UNKNOWN
        }
    }
}
