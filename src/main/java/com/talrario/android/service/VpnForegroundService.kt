/*
 * Runs the device VPN: intents start and stop it, and all connection work goes through
 * launchConnect, so a new connect, reconnect or stop first cancels and waits out the one before
 * it. A connect tears down what the last one left (disconnectAll), tries servers until one answers
 * (connectDoubleVpn, then connectWithFallback), and onEstablished then starts two monitor
 * coroutines, traffic polling and health probes. Network callbacks and settings changes feed back
 * into launchConnect. Every state change goes through applyTransition into one process-wide
 * StateFlow that the screens read. onCreate must run before any command, since prefs,
 * connectivityManager and protectingProxy are set there.
 */
package com.talrario.android.service

import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.telephony.TelephonyManager
import android.util.Log
import com.talrario.android.R
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.domain.model.VpnState
import com.talrario.android.util.RegionDetector
import dagger.hilt.android.AndroidEntryPoint
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The VPN service. ACTION_CONNECT brings the tunnel up (AUTO through the protocols in turn, a
 * chosen protocol through its servers, double VPN through two Hysteria2 hops); ACTION_DISCONNECT
 * takes it down. While connected it follows network changes, probes the tunnel's health and
 * counts traffic against the daily limit.
 */
@AndroidEntryPoint(VpnService::class)
class VpnForegroundService : Hilt_VpnForegroundService() {
    companion object {
        private const val TAG = "VpnForegroundService"
        const val ACTION_CONNECT = "com.talrario.android.ACTION_CONNECT"
        const val ACTION_DISCONNECT = "com.talrario.android.ACTION_DISCONNECT"
        const val EXTRA_PROTOCOL = "extra_protocol"
        const val EXTRA_ALL_TRAFFIC = "extra_all_traffic"
        const val EXTRA_DOUBLE_VPN = "extra_double_vpn"

        /**
         * Kept in the companion so screens read one flow without binding; every service instance
         * in the process writes this same flow.
         */
        private val state = MutableStateFlow<VpnState>(VpnState.Disconnected)

        /** The service's state, for the screens. */
        val globalVpnState: StateFlow<VpnState> = state.asStateFlow()
    }

    @Inject lateinit var xrayEngine: XrayEngine
    @Inject lateinit var hysteria2Engine: Hysteria2Engine
    @Inject lateinit var amneziaWGEngine: AmneziaWGEngine
    @Inject lateinit var cloakEngine: CloakEngine
    @Inject lateinit var tun2socksEngine: Tun2socksEngine
    @Inject lateinit var doubleVpnManager: DoubleVpnManager
    @Inject lateinit var serverResolver: DynamicServerResolver
    @Inject lateinit var serverCache: ServerCache
    @Inject lateinit var smartSelector: SmartProtocolSelector
    @Inject lateinit var connectionReporter: ConnectionReporter
    @Inject lateinit var serverHealthClient: ServerHealthClient
    @Inject lateinit var trafficMonitor: TrafficMonitor
    @Inject lateinit var licenseRepo: LicenseRepository
    @Inject lateinit var notificationController: NotificationController

    /** Written here and by the extensions; it is [globalVpnState]'s flow. */
    val _state: MutableStateFlow<VpnState> = state

    var allTrafficEnabled = false
    var currentProtocol = VpnProtocol.AUTO
    /**
     * The TUN the live tunnel runs on; disconnectAll closes it and sets it back to null.
     */
    var tunPfd: ParcelFileDescriptor? = null
    var fdProtectServer: FdProtectServer? = null

    /** Kill switch: a TUN with nothing behind it, held while no connection can be had. */
    var killSwitchTun: ParcelFileDescriptor? = null
    /**
     * Handle of the network the tunnel came up on, or 0 when none was known; onNetworkAvailable
     * moves the tunnel when a new network's handle differs.
     */
    var tunBoundNetworkId = 0L
    /**
     * Set before a network-change reconnect is launched; while it is true, onNetworkAvailable only
     * records the network. Volatile because network callbacks and the IO coroutines both touch it.
     */
    @Volatile var isReconnectingFromNetworkChange = false
    /**
     * Baselines taken from the app uid's TrafficStats totals, reset in onEstablished.
     */
    var lastRxBytes = 0L
    var lastTxBytes = 0L

    /** Time between health probes of a live tunnel. */
    internal var healthProbeIntervalMs = 15_000L

    /**
     * The protocol the user asked for; currentProtocol becomes the one that actually connected,
     * e.g. AUTO here and VLESS_REALITY there.
     */
    private var requestedProtocol = VpnProtocol.AUTO
    private var doubleVpnEnabled = false
    /**
     * True while DoubleVpnManager carries the tunnel; it picks the health probe's port and tells
     * disconnectAll to take the hops down.
     */
    private var doubleVpnActive = false
    /**
     * The last network reported available, or null after it is lost; onEstablished reads its
     * handle.
     */
    private var underlyingNetwork: Network? = null
    private val healthChecker = HealthChecker()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; the scope is cancelled
     * only in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The single piece of connection work allowed to run; launchConnect replaces it.
     */
    private var connectJob: Job? = null
    private var monitorJobs: List<Job> = emptyList()
    private lateinit var prefs: SharedPreferences
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var protectingProxy: ProtectingProxy

    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly, so an inline
     * lambda could be collected.
     */
    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> onSettingChanged(key) }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onNetworkAvailable(network)
        override fun onLost(network: Network) = onNetworkLost(network)
    }

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        prefs.registerOnSharedPreferenceChangeListener(settingsListener)
        // The reporter holds the service only while it lives; onDestroy sets this back to null.
        connectionReporter.vpnService = this
        // Started once for the service's life and stopped in onDestroy.
        protectingProxy = ProtectingProxy(this).also { it.start() }
        connectivityManager = getSystemService(ConnectivityManager::class.java)!!
        // NOT_VPN keeps this service's own tunnel out of the callbacks; registering also reports
        // networks that are already up through onAvailable.
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            networkCallback,
        )
        // Collects for the service's whole life and ends when scope is cancelled.
        scope.launch { trafficMonitor.trafficState.collect { handleTrafficState(it) } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                // A missing extra (the !! throws) or an unknown name falls back to AUTO.
                requestedProtocol = runCatching { VpnProtocol.valueOf(intent.getStringExtra(EXTRA_PROTOCOL)!!) }
                    .getOrDefault(VpnProtocol.AUTO)
                allTrafficEnabled = intent.getBooleanExtra(EXTRA_ALL_TRAFFIC, false)
                doubleVpnEnabled = intent.getBooleanExtra(EXTRA_DOUBLE_VPN, false)
                currentProtocol = requestedProtocol
                // A fresh connection already uses the current settings.
                prefs.edit().putBoolean("server_changed_reconnect", false)
                    .putBoolean("exclusions_changed_reconnect", false)
                    .putBoolean("vpn_disconnect_requested", false).apply()
                // Called before the connect is launched, since a service started in the foreground
                // must call startForeground promptly.
                startForeground(NotificationController.STATUS_ID, notificationController.build(getString(R.string.notif_connecting)))
                // disconnectAll runs inside the same job as the connect, so a new tunnel never
                // starts on top of the last one.
                launchConnect {
                    disconnectAll()
                    connectWithFallback(requestedProtocol)
                }
            }
            ACTION_DISCONNECT -> stopVpn()
            // The system starts an always-on VPN with this action: with "always_on" set it
            // connects as a tap on the logo would (AUTO, the main screen's switches). No screen may
            // have configured the traffic monitor in this process, so first the cached licence's
            // plan (FREE when none) and the kept device id apply, as MainViewModel sets them.
            SERVICE_INTERFACE -> if (prefs.getBoolean("always_on", false)) {
                // runBlocking waits for the cached licence read, so the monitor is configured
                // before the connect begins.
                runBlocking { trafficMonitor.configure(licenseRepo.getCachedLicense()?.planType ?: PlanType.FREE, deviceId()) }
                // The re-entrant call goes through the ACTION_CONNECT branch; its return value is
                // dropped and this call returns START_NOT_STICKY below.
                onStartCommand(Intent(ACTION_CONNECT).putExtra(EXTRA_PROTOCOL, VpnProtocol.AUTO.name)
                    .putExtra(EXTRA_ALL_TRAFFIC, prefs.getBoolean("all_traffic", false))
                    .putExtra(EXTRA_DOUBLE_VPN, prefs.getBoolean("double_vpn", false)), flags, startId)
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
        prefs.unregisterOnSharedPreferenceChangeListener(settingsListener)
        // The engines are outside processes: they are stopped before the service goes.
        runBlocking {
            // Waits for running connect work to finish cancelling, so it cannot start an engine
            // after the teardown below.
            connectJob?.cancelAndJoin()
            disconnectAll()
        }
        // The shared flow outlives this instance, so it is set to Stopped and no longer shows a
        // tunnel.
        applyTransition(VpnEvent.Stopped)
        protectingProxy.stop()
        connectionReporter.vpnService = null
        // Ends the traffic collector and any monitor coroutine still running in scope.
        scope.cancel()
        super.onDestroy()
    }

    /** The id the backend knows this device by, kept in device_prefs. */
    private fun deviceId() = getSharedPreferences("device_prefs", MODE_PRIVATE).getString("device_id", "") ?: ""

    fun applyTransition(event: VpnEvent) {
        // update retries the function when another thread writes in between, so event.next must
        // have no side effects.
        _state.update { event.next(it) }
    }

    fun updateNotification(text: String) = notificationController.notifyStatus(text)

    /**
     * Connects with [protocol], or with AUTO each protocol in the selector's order; each protocol
     * tries its servers, the one that last worked first. All failing ends in ALL_PROTOCOLS_FAILED.
     * Every server tried is a probe; the probes of one connect go to the backend together.
     */
    suspend fun connectWithFallback(protocol: VpnProtocol) {
        applyTransition(VpnEvent.Connect)
        updateNotification(getString(R.string.notif_connecting))
        // A failed double VPN falls through to the single-hop search below.
        if (doubleVpnEnabled && connectDoubleVpn()) return

        val region = RegionDetector.countryCodeToRegion(userCountry())
        val selectedCountry = prefs.getString("selected_server", "auto") ?: "auto"
        // The last working server saved under this same protocol key, AUTO included.
        val cached = serverCache.getLastWorking(protocol)
        val protocols = if (protocol == VpnProtocol.AUTO) smartSelector.protocolOrder() else listOf(protocol)
        val probes = mutableListOf<ServerHealthClient.ProbeResult>()
        val deviceId = deviceId()
        for (candidate in protocols) {
            val servers = serverResolver.getServers(candidate, region, selectedCountry)
            // The cached server goes first and is removed from the rest so it is not tried twice;
            // it is used only when its protocol is this candidate.
            val ordered = if (cached?.protocol == candidate) listOf(cached) + (servers - cached) else servers
            for (server in ordered) {
                val started = System.currentTimeMillis()
                val ok = connectSingle(server)
                // A connect superseded by launchConnect throws here, before it reports or
                // establishes anything.
                currentCoroutineContext().ensureActive()
                // Time to a working connect, e.g. started at 1000 and connected at 1850 gives 850;
                // failures carry null.
                val latencyMs = if (ok) System.currentTimeMillis() - started else null
                connectionReporter.report(
                    candidate, server.serverHost, server.serverPort, ok,
                    latencyMs = latencyMs,
                    failReason = if (ok) null else "connect_failed",
                )
                // Every attempt is kept, so the batch holds the failures as well as the success.
                probes += ServerHealthClient.ProbeResult(server.serverHost, server.serverPort,
                    connectionReporter.protocolToKey(candidate), ok, latencyMs)
                if (ok) {
                    // The batch is sent once per connect: on the first success, or after the last
                    // failure below.
                    serverHealthClient.reportProbeResults(probes, deviceId)
                    // Saved under the requested protocol, the key getLastWorking reads above.
                    serverCache.putLastWorking(protocol, server)
                    smartSelector.recordSuccess(candidate)
                    onEstablished(candidate, server.serverName)
                    return
                }
            }
        }
        Log.e(TAG, "All protocols failed for $protocol")
        serverHealthClient.reportProbeResults(probes, deviceId)
        // Kill switch: with no tunnel to be had, a bare TUN keeps traffic from leaving unprotected.
        if (prefs.getBoolean("kill_switch", false) && killSwitchTun == null) killSwitchTun = createTunInterface("kill-switch")
        applyTransition(VpnEvent.Failed(VpnFailReason.ALL_PROTOCOLS_FAILED, "All protocols failed"))
        updateNotification(getString(R.string.notif_connect_failed))
    }

    /** Double VPN through DoubleVpnManager; false when no hop comes up, so one hop is tried. */
    private suspend fun connectDoubleVpn(): Boolean {
        val pair = doubleVpnManager.selectPair() ?: return false
        // Set before the hops start, so a disconnectAll in the meantime also takes
        // DoubleVpnManager down.
        doubleVpnActive = true
        // Only a result above 0 goes on to build the TUN and start tun2socks on the manager's
        // SOCKS port.
        if (doubleVpnManager.connect(pair) > 0) {
            val tun = createTunInterface(pair.entry.serverHost)
            if (tun != null && tun2socksEngine.start(tun, doubleVpnManager.activeSocksPort())) {
                tunPfd = tun
                // Both names when the manager reports CONNECTED, otherwise only the entry
                // server's.
                val name = if (doubleVpnManager.status.value == DoubleVpnManager.DoubleVpnStatus.CONNECTED) {
                    "${pair.entry.serverName} → ${pair.exit.serverName}"
                } else {
                    pair.entry.serverName
                }
                onEstablished(VpnProtocol.HYSTERIA2, name)
                return true
            }
            // Reached when the TUN or tun2socks failed; closing the TUN leaves no interface
            // behind.
            tun?.close()
        }
        Log.w(TAG, "Double VPN failed — single hop")
        doubleVpnManager.disconnect()
        doubleVpnActive = false
        return false
    }

    private fun onEstablished(protocol: VpnProtocol, serverName: String) {
        currentProtocol = protocol
        // Recorded so onNetworkAvailable can tell a move to another network.
        tunBoundNetworkId = underlyingNetwork?.networkHandle ?: 0L
        // A working tunnel replaces the kill-switch TUN.
        killSwitchTun?.close()
        killSwitchTun = null
        updateNotification(getString(R.string.notif_connected, serverName))
        applyTransition(VpnEvent.Established(protocol, serverName))
        // Cancelled first, so only one poll and one probe loop ever run.
        monitorJobs.forEach { it.cancel() }
        val uid = applicationInfo.uid
        // TrafficStats gives -1 when unsupported, so both readings are clamped to 0.
        lastRxBytes = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
        lastTxBytes = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)
        // The failure count starts again at zero for the new tunnel.
        healthChecker.reset()
        monitorJobs = listOf(
            scope.launch { pollTraffic(uid, this@VpnForegroundService, protocol) },
            scope.launch { probeHealth() },
        )
    }

    /** Probes the tunnel; [HealthChecker.threshold] failures in a row reconnect. */
    private suspend fun probeHealth() {
        while (true) {
            // The first probe comes one interval after establishing, e.g. 15 s with the default.
            delay(healthProbeIntervalMs)
            val result = healthChecker.recordProbeResult(tunnelAnswers())
            if (result.shouldReconnect) {
                Log.w(TAG, "${result.consecutiveFailures} failed health probes — reconnecting")
                launchConnect { reconnectAfterHealthCheck() }
                // Returning ends the loop, so only one reconnect is launched.
                return
            }
        }
    }

    /** AmneziaWG by its engine's state, the others by a SOCKS5 greeting to the engine's port. */
    private fun tunnelAnswers(): Boolean {
        val port = when {
            // AmneziaWG is judged by its engine's state and returns from inside the when.
            currentProtocol == VpnProtocol.AMNEZIAWG -> return amneziaWGEngine.state.value is VpnState.Connected
            currentProtocol == VpnProtocol.CLOAK_OPENVPN -> CloakEngine.SOCKS5_PORT
            doubleVpnActive -> doubleVpnManager.activeSocksPort()
            else -> XrayEngine.SOCKS5_PORT
        }
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", port), 2000)
                // Connect and read each wait at most 2000 ms, so one probe takes about 4 s at
                // worst.
                socket.soTimeout = 2000
                // The SOCKS5 greeting: version 5, one method offered, no authentication.
                socket.getOutputStream().write(byteArrayOf(0x05, 0x01, 0x00))
                val reply = ByteArray(2)
                // A healthy proxy answers version 5 and method 0; a short read or any other reply
                // fails the probe.
                socket.getInputStream().read(reply) == 2 && reply[0] == 0x05.toByte() && reply[1] == 0x00.toByte()
            }
        } catch (e: Exception) {
            // A refused, timed-out or closed socket counts as one failed probe.
            false
        }
    }

    /** Stops everything the last connection started: monitoring, tun2socks, engines, TUN. */
    suspend fun disconnectAll() {
        // Monitors go first, so a health probe can't launch a reconnect in the middle of the
        // teardown.
        monitorJobs.forEach { it.cancel() }
        monitorJobs = emptyList()
        tun2socksEngine.stop()
        if (doubleVpnActive) {
            doubleVpnManager.disconnect()
            doubleVpnActive = false
        }
        // Every engine is checked, not only currentProtocol's, so one left running by a failed
        // attempt is stopped too.
        VpnProtocol.values().forEach { stopProtocolEngine(it) }
        tunPfd?.close()
        tunPfd = null
        killSwitchTun?.close()
        killSwitchTun = null
        fdProtectServer?.stop()
        fdProtectServer = null
    }

    suspend fun stopProtocolEngine(protocol: VpnProtocol) {
        when (protocol) {
            // Each branch stops its engine only when it is not already Disconnected.
            VpnProtocol.HYSTERIA2 -> if (hysteria2Engine.state.value !is VpnState.Disconnected) hysteria2Engine.disconnect()
            VpnProtocol.VLESS_REALITY, VpnProtocol.TROJAN ->
                if (xrayEngine.state.value !is VpnState.Disconnected) xrayEngine.disconnect()
            VpnProtocol.AMNEZIAWG -> if (amneziaWGEngine.state.value !is VpnState.Disconnected) amneziaWGEngine.disconnect()
            VpnProtocol.CLOAK_OPENVPN -> if (cloakEngine.state.value !is VpnState.Disconnected) cloakEngine.forceDisconnected()
            VpnProtocol.AUTO -> {}
        }
    }

    suspend fun connectAmneziaWG(config: VpnConfig): Boolean {
        val tun = createTunInterface(config.serverHost, config.awgClientAddress) ?: return false
        // The engine gets the raw fd; on failure the TUN is closed so it does not outlive the
        // attempt.
        if (amneziaWGEngine.connect(config, tun.fd).isFailure) {
            tun.close()
            return false
        }
        tunPfd = tun
        return true
    }

    /**
     * The TUN interface; all traffic is routed into it except the apps left out in the settings
     * (split tunnelling). [address] is the tunnel's own address where the protocol has one.
     */
    fun createTunInterface(serverHost: String, address: String? = null): ParcelFileDescriptor? = try {
        val builder = Builder().setSession(serverHost).setMtu(1400)
        if (address == null) {
            // Without a protocol address, fixed private addresses are used: IPv4 with prefix 30
            // and IPv6 with prefix 126.
            builder.addAddress(ip("172.19.0.2"), 30).addAddress(ip("fd00::2"), 126)
        } else {
            builder.addAddress(ip(address.substringBefore('/')), address.substringAfter('/', "32").toInt())
        }
        // Default routes for both address families send all traffic into the TUN, with two fixed
        // DNS servers.
        builder.addRoute(ip("0.0.0.0"), 0).addRoute(ip("::"), 0).addDnsServer(ip("1.1.1.1")).addDnsServer(ip("8.8.8.8"))
        // Split tunnelling defaults to on, so saved exclusions apply unless it is turned off.
        if (prefs.getBoolean("split_tunneling", true)) {
            prefs.getStringSet("excluded_apps", emptySet())?.forEach {
                // addDisallowedApplication throws for a package that isn't installed; that one is
                // skipped and the rest still apply.
                runCatching { builder.addDisallowedApplication(it) }
            }
        }
        // establish returns null when the app is not prepared for VPN, which reaches callers the
        // same way as an exception.
        builder.establish()
    } catch (e: Exception) {
        Log.e(TAG, "TUN creation failed: ${e.message}")
        null
    }

    /**
     * Only literal addresses are passed, so no DNS lookup takes place.
     */
    private fun ip(literal: String): InetAddress = InetAddress.getByName(literal)

    fun killPort(port: Int) = xrayEngine.killPort(port)

    fun waitForPortFree(port: Int, maxWaitMs: Long) = xrayEngine.waitForPortFree(port, maxWaitMs)

    /** Cancels whatever connection work runs and starts [block] in its place. */
    private fun launchConnect(block: suspend () -> Unit) {
        val previous = connectJob
        // connectJob is replaced at once; the new job first waits for the old one to finish
        // cancelling, so connection work never overlaps.
        connectJob = scope.launch {
            previous?.cancelAndJoin()
            block()
        }
    }

    private fun stopVpn() = launchConnect {
        applyTransition(VpnEvent.Disconnect)
        disconnectAll()
        applyTransition(VpnEvent.Stopped)
        // STOP_FOREGROUND_REMOVE also removes the status notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * A new non-VPN network: a tunnel waiting for one reconnects over it, a failed start is
     * retried, and a live tunnel on another network moves over (Wi-Fi by rebinding, mobile by
     * rebinding and reconnecting, anything else by reconnecting).
     */
    private fun onNetworkAvailable(network: Network) {
        // Recorded even when nothing else happens below, so onNetworkLost and onEstablished see
        // the latest network.
        underlyingNetwork = network
        // A network-change reconnect is already under way.
        if (isReconnectingFromNetworkChange) return
        val type = NetworkType.of(connectivityManager.getNetworkCapabilities(network))
        when (_state.value) {
            is VpnState.WaitingForNetwork -> {
                isReconnectingFromNetworkChange = true
                launchConnect { reconnectAfterNetworkReturn(network) }
            }
            is VpnState.Error -> launchConnect { retryAfterNetworkReturn(network) }
            is VpnState.Connected -> if (network.networkHandle != tunBoundNetworkId) {
                Log.i(TAG, "Network changed to $type (handle=${network.networkHandle})")
                when (type) {
                    // The Wi-Fi path does not set the flag, so later callbacks still act during
                    // the rebind.
                    NetworkType.WIFI -> launchConnect { rebindTunToWifi(network, network.networkHandle) }
                    NetworkType.CELLULAR -> {
                        isReconnectingFromNetworkChange = true
                        launchConnect { reapplyUnderlyingNetworks(network, type) }
                    }
                    NetworkType.OTHER -> {
                        isReconnectingFromNetworkChange = true
                        launchConnect { reconnectOnNetworkChange() }
                    }
                }
            }
            else -> {}
        }
    }

    /** The network under the tunnel went away with none in its place: wait for one. */
    private fun onNetworkLost(network: Network) {
        // Losses of other networks, e.g. Wi-Fi dropping while the tunnel runs on mobile, are
        // ignored.
        if (network != underlyingNetwork) return
        underlyingNetwork = null
        applyTransition(VpnEvent.NetworkLost)
        // Only when the transition actually reached WaitingForNetwork.
        if (_state.value is VpnState.WaitingForNetwork) updateNotification(getString(R.string.notif_waiting_network))
    }

    /**
     * Settings written for the service: a changed server or app exclusions reconnect a live
     * tunnel, a deactivated licence disconnects. Each flag is cleared once acted on.
     */
    private fun onSettingChanged(key: String?) {
        // Only the three flags written for the service are handled here.
        if (key == null || key !in listOf("server_changed_reconnect", "exclusions_changed_reconnect", "vpn_disconnect_requested")) return
        // Clearing a flag writes false, which calls this listener again; that call stops here, so
        // it cannot loop.
        if (!prefs.getBoolean(key, false)) return
        prefs.edit().putBoolean(key, false).apply()
        when {
            key == "vpn_disconnect_requested" -> stopVpn()
            // Only a live tunnel is reconnected; otherwise the flag is simply cleared.
            _state.value is VpnState.Connected -> launchConnect {
                // Cleared so the last working server does not go first over the new choice.
                serverCache.clear()
                disconnectAll()
                connectWithFallback(requestedProtocol)
            }
        }
    }

    /** SIM country, else the locale's, as connectSingle reads it. */
    private fun userCountry(): String {
        val tm = getSystemService(TELEPHONY_SERVICE) as? TelephonyManager
        // orEmpty and ifBlank treat a missing TelephonyManager, a null SIM country and an empty
        // one alike.
        return tm?.simCountryIso?.uppercase().orEmpty().ifBlank { Locale.getDefault().country.uppercase() }
    }
}
