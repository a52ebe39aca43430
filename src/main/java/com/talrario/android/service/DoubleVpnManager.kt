/*
 * Runs two local Hysteria2 client processes as a chain, where the second one reaches its server
 * through the first one's local SOCKS5 listener, and tells callers which local SOCKS5 port to use.
 * selectPair picks the two servers. connect then builds a YAML config for each hop, starts the
 * bundled native binary in its own working directory, and polls the hop's SOCKS5 port until it
 * accepts TCP connections. Progress is published through the status and currentPair flows. Process
 * and log-job handles live in mutable fields shared by connect, disconnect and stopProcess. The
 * entry must be listening before the exit starts, and teardown stops the exit first.
 */
package com.talrario.android.service

import android.content.Context
import android.util.Log
import com.talrario.android.config.ServerConfig
import com.talrario.android.domain.model.VpnConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.Socket
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages Double VPN: Entry node (Hysteria2) → Exit node (Hysteria2).
 *
 * Architecture:
 *   App → Entry Hysteria2 client (SOCKS5 :10808)
 *       → Exit Hysteria2 client (SOCKS5 :10818) via entry's SOCKS5 proxy
 *       → Internet
 *
 * Double VPN requires two sequential Hysteria2 connections:
 * 1. Entry: connect to entry server, expose SOCKS5 on 127.0.0.1:10808
 * 2. Exit:  connect to exit server routing through entry's SOCKS5,
 *           expose SOCKS5 on 127.0.0.1:10818
 *
 * If the exit connection fails, fall back to single-hop through the entry.
 */
@Singleton
class DoubleVpnManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "DoubleVpnManager"
        /**
         * Fixed loopback ports: the exit's config points its proxy at ENTRY_SOCKS5_PORT, so the
         * two ports must differ, and the entry port must be the one the exit dials.
         */
        const val ENTRY_SOCKS5_PORT = 10808
        const val EXIT_SOCKS5_PORT  = 10818
        /**
         * With a 20 000 ms deadline and 300 ms sleeps between failed probes, waitForPort makes
         * roughly 66 connection attempts before giving up.
         */
        private const val PORT_READY_TIMEOUT_MS = 20_000L
        private const val PORT_CHECK_INTERVAL_MS = 300L
    }

    enum class DoubleVpnStatus {
        DISCONNECTED, CONNECTING_ENTRY, CONNECTING_EXIT, CONNECTED, FALLBACK_SINGLE, DISCONNECTING
    }

    /**
     * Moves from DISCONNECTED through CONNECTING_ENTRY and CONNECTING_EXIT, and ends in CONNECTED,
     * FALLBACK_SINGLE or DISCONNECTED; activeSocksPort reads it to choose a port.
     */
    private val _status = MutableStateFlow(DoubleVpnStatus.DISCONNECTED)
    val status: StateFlow<DoubleVpnStatus> = _status.asStateFlow()

    private val _currentPair = MutableStateFlow<DoubleVpnPair?>(null)
    val currentPair: StateFlow<DoubleVpnPair?> = _currentPair.asStateFlow()

    /**
     * Handles are set by startHysteria2Process and cleared only by stopProcess; a null handle
     * means there is nothing to stop for that hop.
     */
    private var entryProcess: Process? = null
    private var exitProcess: Process? = null
    private var entryLogJob: Job? = null
    private var exitLogJob: Job? = null
    /**
     * SupervisorJob keeps a failing log reader from cancelling the other hop's reader.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    data class DoubleVpnPair(
        val entry: VpnConfig,
        val exit: VpnConfig
    )

    /** Pick a double VPN pair from available servers.
     *  Entry = first HY2 server, Exit = first HY2 server with a different name. */
    fun selectPair(): DoubleVpnPair? {
        // Servers named "St. Petersburg" are never chosen for either hop.
        val hy2Servers = ServerConfig.HYSTERIA2_SERVERS.filter { it.serverName != "St. Petersburg" }
        if (hy2Servers.size < 2) {
            Log.e(TAG, "Not enough Hysteria2 servers for Double VPN (need ≥2, got ${hy2Servers.size})")
            return null
        }
        val entry = hy2Servers.first()
        // Distinctness is by serverName only, so two entries sharing a name can never form a pair,
        // even if their hosts differ.
        val exit  = hy2Servers.firstOrNull { it.serverName != entry.serverName }
        if (exit == null) {
            Log.e(TAG, "No exit server in different country from ${entry.serverName}")
            return null
        }
        Log.i(TAG, "Selected pair: entry=${entry.serverName} (${entry.serverHost}:${entry.serverPort}), " +
                "exit=${exit.serverName} (${exit.serverHost}:${exit.serverPort})")
        return DoubleVpnPair(entry, exit)
    }

    /**
     * Starts Double VPN: entry Hysteria2 client → SOCKS5:10808
     *                    then exit Hysteria2 client routing through entry SOCKS5 → SOCKS5:10818
     * Returns exit SOCKS5 port on success, entry SOCKS5 port on fallback, -1 on total failure.
     */
    suspend fun connect(pair: DoubleVpnPair): Int = withContext(Dispatchers.IO) {
        // The pair is published before any process starts, so observers see it even if the attempt
        // ends in DISCONNECTED.
        _currentPair.value = pair
        _status.value = DoubleVpnStatus.CONNECTING_ENTRY

        // ── Step 1: start entry Hysteria2 ─────────────────────────────────────
        Log.i(TAG, "Step 1: Starting entry Hysteria2 (${pair.entry.serverName} → ${pair.entry.serverHost}:${pair.entry.serverPort})...")
        // A null upstream means the entry dials its server directly.
        val entryConfigYaml = buildHysteria2Config(pair.entry, ENTRY_SOCKS5_PORT, upstreamSocks5 = null)
        val entryOk = startHysteria2Process(entryConfigYaml, isEntry = true)
        if (!entryOk) {
            Log.e(TAG, "Entry Hysteria2 failed to start")
            _status.value = DoubleVpnStatus.DISCONNECTED
            return@withContext -1
        }
        // A started process is not yet usable; only an accepted TCP connection on its SOCKS5 port
        // counts as ready. On timeout, disconnect tears down the already-running entry and clears
        // the pair.
        if (!waitForPort(ENTRY_SOCKS5_PORT)) {
            Log.e(TAG, "Entry SOCKS5 port $ENTRY_SOCKS5_PORT not ready in time")
            disconnect()
            return@withContext -1
        }
        Log.i(TAG, "Entry Hysteria2 ready on SOCKS5:$ENTRY_SOCKS5_PORT")

        // ── Step 2: start exit Hysteria2 via entry SOCKS5 ─────────────────────
        _status.value = DoubleVpnStatus.CONNECTING_EXIT
        Log.i(TAG, "Step 2: Starting exit Hysteria2 (${pair.exit.serverName}) via entry SOCKS5:$ENTRY_SOCKS5_PORT...")
        val exitConfigYaml = buildHysteria2Config(
            pair.exit,
            EXIT_SOCKS5_PORT,
            upstreamSocks5 = ENTRY_SOCKS5_PORT
        )
        // At this point the entry keeps running whether or not the exit succeeds, which is what
        // makes the single-hop fallback possible.
        val exitOk = startHysteria2Process(exitConfigYaml, isEntry = false)
        if (!exitOk) {
            Log.w(TAG, "Exit Hysteria2 failed — falling back to single hop through entry")
            _status.value = DoubleVpnStatus.FALLBACK_SINGLE
            return@withContext ENTRY_SOCKS5_PORT
        }
        // Only the exit is stopped here; the entry stays up and its port is returned.
        if (!waitForPort(EXIT_SOCKS5_PORT)) {
            Log.w(TAG, "Exit SOCKS5 port $EXIT_SOCKS5_PORT not ready — fallback to single hop")
            stopProcess(isEntry = false)
            _status.value = DoubleVpnStatus.FALLBACK_SINGLE
            return@withContext ENTRY_SOCKS5_PORT
        }

        Log.i(TAG, "Double VPN connected: ${pair.entry.serverName} → ${pair.exit.serverName} " +
                "(entry:$ENTRY_SOCKS5_PORT, exit:$EXIT_SOCKS5_PORT)")
        _status.value = DoubleVpnStatus.CONNECTED
        EXIT_SOCKS5_PORT
    }

    suspend fun disconnect(): Unit = withContext(Dispatchers.IO) {
        _status.value = DoubleVpnStatus.DISCONNECTING
        // Exit goes first because its traffic runs through the entry's SOCKS5 listener.
        stopProcess(isEntry = false)
        stopProcess(isEntry = true)
        _currentPair.value = null
        _status.value = DoubleVpnStatus.DISCONNECTED
        Log.i(TAG, "Double VPN disconnected")
    }

    /**
     * Any status other than CONNECTED maps to the entry port, including DISCONNECTED and both
     * CONNECTING states.
     */
    fun activeSocksPort(): Int = when (_status.value) {
        DoubleVpnStatus.CONNECTED      -> EXIT_SOCKS5_PORT
        else                            -> ENTRY_SOCKS5_PORT
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun startHysteria2Process(configYaml: String, isEntry: Boolean): Boolean {
        // The binary ships as a native library so that it lands in nativeLibraryDir, from which it
        // is executed directly.
        val binary = File(context.applicationInfo.nativeLibraryDir, "libhysteria2.so")
        if (!binary.exists()) {
            Log.e(TAG, "libhysteria2.so not found")
            return false
        }

        val label = if (isEntry) "entry" else "exit"
        // Each hop gets its own directory, so the two config files never overwrite each other; a
        // restart of the same hop overwrites its previous config.
        val workDir = File(context.filesDir, "double_vpn_$label").apply { mkdirs() }
        val configFile = File(workDir, "config")
        configFile.writeText(configYaml)
        Log.i(TAG, "Hysteria2 $label config written to ${configFile.absolutePath}")

        // The client picks up the config file from its working directory
        val process = ProcessBuilder(
            binary.absolutePath,
            "client",
            "--disable-update-check"
        )
            .directory(workDir)
            .redirectErrorStream(true)
            .start()

        if (isEntry) entryProcess = process else exitProcess = process

        // This blocks the calling thread for 1.5 s to catch a process that exits at once, such as
        // on a bad config; a crash after this window is detected only by the port wait.
        Thread.sleep(1500)
        if (!process.isAlive) {
            // Because stderr is merged into stdout, this captures everything the dead process
            // printed; only the first 500 characters are logged.
            val err = process.inputStream.bufferedReader().readText()
            Log.e(TAG, "Hysteria2 $label crashed: ${err.take(500)}")
            return false
        }

        // Stream logs
        val logJob = scope.launch {
            // The reader runs until the stream ends or stopProcess cancels the job. Read errors
            // after the process is destroyed are swallowed.
            try {
                process.inputStream.bufferedReader().forEachLine { line ->
                    Log.d(TAG, "hy2-$label: $line")
                }
            } catch (_: Exception) {}
        }
        if (isEntry) entryLogJob = logJob else exitLogJob = logJob

        Log.i(TAG, "Hysteria2 $label process started (pid alive)")
        return true
    }

    private fun stopProcess(isEntry: Boolean) {
        val p = if (isEntry) entryProcess else exitProcess
        val logJob = if (isEntry) entryLogJob else exitLogJob
        // The log reader is cancelled before the process is destroyed.
        logJob?.cancel()
        if (isEntry) entryLogJob = null else exitLogJob = null
        p?.let {
            it.destroy()
            // This allows a graceful exit for up to 2 s. A timeout or an interrupted wait counts
            // as not terminated and leads to a forced kill.
            val terminated = try {
                it.waitFor(2, TimeUnit.SECONDS)
            } catch (_: Exception) {
                false
            }
            if (!terminated) it.destroyForcibly()
            if (isEntry) entryProcess = null else exitProcess = null
            Log.i(TAG, "Hysteria2 ${if (isEntry) "entry" else "exit"} stopped")
        }
    }

    /** Builds a Hysteria2 YAML config with an optional upstream SOCKS5 proxy.
     *
     *  When [upstreamSocks5] is non-null, the client routes its outbound QUIC
     *  connection through the entry Hysteria2 client's local SOCKS5 port — creating
     *  the Double VPN chain.
     */
    private fun buildHysteria2Config(
        server: VpnConfig,
        socksPort: Int,
        upstreamSocks5: Int?
    ): String {
        val upstreamBlock = if (upstreamSocks5 != null) {
            """
transport:
  proxy:
    url: socks5://127.0.0.1:$upstreamSocks5
"""
        } else ""

        // The template lines start at column 0, so trimIndent only removes the first and last
        // blank lines. A null password yields an empty auth value, and a null sni falls back to
        // serverHost. TLS verification is left enabled.
        return """
server: ${server.serverHost}:${server.serverPort}

auth: ${server.password ?: ""}

tls:
  sni: ${server.sni ?: server.serverHost}
  insecure: false

fastOpen: true
lazy: false

quic:
  initStreamReceiveWindow: 8388608
  maxStreamReceiveWindow: 8388608
  initConnReceiveWindow: 20971520
  maxConnReceiveWindow: 20971520
  maxIdleTimeout: 30s
  keepAlivePeriod: 10s
  disablePathMTUDiscovery: false

socks5:
  listen: 127.0.0.1:$socksPort
$upstreamBlock""".trimIndent()
    }

    /**
     * This uses wall-clock time, so a system clock change during the wait shortens or lengthens
     * it.
     */
    private suspend fun waitForPort(port: Int): Boolean {
        val deadline = System.currentTimeMillis() + PORT_READY_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            try {
                // A successful connect closes the probe socket at once and returns true. Any
                // exception, such as a refused connection, is treated as "not yet" and retried
                // after the interval.
                Socket("127.0.0.1", port).use { return true }
            } catch (_: Exception) {
                kotlinx.coroutines.delay(PORT_CHECK_INTERVAL_MS)
            }
        }
        return false
    }
}
