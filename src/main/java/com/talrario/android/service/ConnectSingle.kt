/*
 * Brings up one tunnel for one VpnConfig and returns true only when every step of its branch
 * succeeded. killPort and waitForPortFree run on port 10808 first. AmneziaWG then branches off
 * entirely. Cloak runs its own engine, TUN and tun2socks chain on port 1984. Every other protocol
 * restarts the FdProtectServer, starts hysteria2Engine or xrayEngine, creates the TUN and starts
 * tun2socks on 10808. Each step needs the one before it, since tun2socks needs both the TUN
 * descriptor and a listening SOCKS5 port. A failed step undoes what its branch started, in reverse
 * order, and returns false. The service's tunPfd holds the TUN from its creation until a later
 * step fails.
 */
package com.talrario.android.service

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import com.talrario.android.domain.model.UserRegion
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.util.RegionDetector
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Uses the service's log tag, so these lines show up under VpnForegroundService in logcat.
 */
private const val TAG = "VpnForegroundService"

/**
 * Single protocol connection attempt.
 *
 *   Step 1: Start FdProtectServer — call protect(fd) for engine sockets
 *   Step 2: Start protocol engine — it listens on SOCKS5:10808
 *   Step 3: Create TUN interface — system routes traffic into TUN
 *   Step 4: Start tun2socks (hev-socks5-tunnel) — bridges TUN ↔ SOCKS5 ↔ engine
 *
 * Port cleanup is performed before connection via [killPort] + [waitForPortFree].
 */
suspend fun VpnForegroundService.connectSingle(config: VpnConfig): Boolean {
    // Every path returns a Boolean; only cancellation leaves as an exception.
    try {
        Log.i(TAG, "=== connectSingle START: ${config.protocol} → ${config.serverHost}:${config.serverPort}, allTraffic=$allTrafficEnabled ===")

        // Release port 10808 for tun2socks/SOCKS5
        killPort(XrayEngine.SOCKS5_PORT)
        // Blocks up to 2000 ms until 10808 is unbound, before any engine starts. This runs for
        // every protocol, including AmneziaWG and Cloak, which do not use that port.
        waitForPortFree(XrayEngine.SOCKS5_PORT, 2000)

        // AmneziaWG — doesn't use SOCKS5/tun2socks
        if (config.protocol == VpnProtocol.AMNEZIAWG) {
            // Returns before FdProtectServer and tun2socks are started; that path does its own
            // setup.
            return connectAmneziaWG(config)
        }

        // CLOAK over OpenVPN (ОЛЬГА) — ck-client on SOCKS5:1984, TCP-only tun2socks
        if (config.protocol == VpnProtocol.CLOAK_OPENVPN) {
            Log.i(TAG, "CLOAK_OPENVPN (ОЛЬГА): connecting via ck-client to ${config.serverHost}:${config.serverPort}...")
            Log.i(TAG, "Step 2: Starting CloakEngine...")

            // cloakEngine.connect returns a Result; a failure here means nothing else in this
            // branch has started, so there is nothing to undo.
            val engineResult = cloakEngine.connect(config)
            if (engineResult.isFailure) {
                Log.e(TAG, "Step 2 FAILED: CloakEngine start failed: ${engineResult.exceptionOrNull()?.message}")
                return false
            }
            Log.i(TAG, "Step 2 DONE: CloakEngine started, SOCKS5:1984 listening")

            // Step 3: Create TUN interface — system routes all traffic into TUN
            Log.i(TAG, "Step 3: Creating TUN interface...")
            val tunFd = createTunInterface(config.serverHost)
            if (tunFd == null) {
                Log.e(TAG, "Step 3 FAILED: Failed to create TUN interface")
                // The engine is already running here, so it is shut down before returning; no TUN
                // exists yet.
                cloakEngine.forceDisconnected()
                return false
            }
            // tunPfd is set as soon as the TUN exists, so the service holds the descriptor from
            // here on; the failure branch below closes it and clears it again.
            tunPfd = tunFd
            Log.i(TAG, "Step 3 DONE: TUN created, fd=${tunFd.fd}")

            // Step 4: Start tun2socks — bridges TUN ↔ SOCKS5:1984 ↔ ck-client ↔ remote server
            // Cloak = TCP only, no UDP — force udp=tcp
            Log.i(TAG, "Step 4: Starting tun2socks (hev-socks5-tunnel JNI, udp=tcp for Cloak)...")
            // Cloak carries TCP only, so UDP from the TUN goes over TCP instead of SOCKS5 UDP.
            val t2sResult = tun2socksEngine.start(tunFd, CloakEngine.SOCKS5_PORT, "tcp")
            if (!t2sResult) {
                Log.e(TAG, "Step 4 FAILED: tun2socks failed to start")
                // Close the TUN and clear tunPfd so no closed descriptor is kept, then stop the
                // engine.
                tunFd.close()
                tunPfd = null
                cloakEngine.forceDisconnected()
                return false
            }

            // On success the engine, the TUN in tunPfd and tun2socks stay running; nothing here
            // stops them.
            Log.i(TAG, "=== connectSingle SUCCESS: CLOAK_OPENVPN → SOCKS5:1984 → TUN:${tunFd.fd} ===")
            return true
        }

        // ─── Xray / Hysteria2 protocols ───
        // Restart FdProtectServer for this connection (engine needs to protect its TCP sockets)
        fdProtectServer?.stop()
        // Resolves to filesDir/protect_path, the same path on every attempt; FdProtectServer.start
        // deletes any leftover file there before it binds.
        val socketPath = FdProtectServer.socketPath(filesDir)
        // A new server for each attempt; the previous one is stopped first so only one serves the
        // socket path.
        fdProtectServer = FdProtectServer(this, socketPath)
        // start() catches its own errors and only logs them, so Step 1 DONE is logged and the
        // connect goes on even when binding failed.
        fdProtectServer?.start()
        Log.i(TAG, "Step 1 DONE: FdProtectServer started at $socketPath")

        // Step 2: Start protocol engine — it listens on SOCKS5:10808
        Log.i(TAG, "Step 2: Starting protocol engine ${config.protocol}...")
        // Credentials are never logged: a present value prints as "***", an absent one as "null".
        Log.i(TAG, "Step 2: server=${config.serverHost}:${config.serverPort}, uuid=${config.uuid?.let { "***" }}, pwd=${config.password?.let { "***" }}")
        // Only the first 12 characters of the public key are logged.
        Log.i(TAG, "Step 2: sni=${config.sni}, pubKey=${config.realityPublicKey?.take(12)}, shortId=${config.realityShortId}")

        // Geo-based filter — Iran always routes all traffic
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // simCountryIso gives a lowercase code, so both codes are uppercased before use; with no
        // TelephonyManager the SIM code is empty and the locale decides.
        val simCountry = tm?.simCountryIso?.uppercase() ?: ""
        val localeCountry = Locale.getDefault().country.uppercase()
        // SIM country wins; with no SIM or a blank ISO code, the locale country is used.
        val userCountry = simCountry.ifBlank { localeCountry }
        // Example: SIM "de" and locale "IR" give "DE", and only that code is passed to
        // RegionDetector.
        val userRegion = RegionDetector.countryCodeToRegion(userCountry)
        // IRAN forces all-traffic mode even when the user turned it off.
        val effectiveAllTraffic = allTrafficEnabled || userRegion == UserRegion.IRAN
        // Only the engine gets the adjusted copy; later steps read the unchanged config.
        val configWithAllTraffic = config.copy(allTrafficMode = effectiveAllTraffic)

        // HYSTERIA2 goes to hysteria2Engine and every other protocol that reaches this point goes
        // to xrayEngine; AMNEZIAWG and CLOAK_OPENVPN already returned above.
        val engineResult = when (config.protocol) {
            VpnProtocol.HYSTERIA2 -> hysteria2Engine.connect(configWithAllTraffic)
            else -> xrayEngine.connect(configWithAllTraffic)
        }

        // Nothing after the engine has started yet, so a failure here only logs and returns.
        if (engineResult.isFailure) {
            Log.e(TAG, "Step 2 FAILED: Engine start failed: ${engineResult.exceptionOrNull()?.message}")
            return false
        }
        Log.i(TAG, "Step 2 DONE: Protocol engine started, SOCKS5 should be listening")

        // Step 3: Create TUN interface — system routes all traffic into TUN
        Log.i(TAG, "Step 3: Creating TUN interface...")
        // If this fails, stopProtocolEngine gets the protocol so that it reaches whichever engine
        // the when above started.
        val tunFd = createTunInterface(config.serverHost)
        if (tunFd == null) {
            Log.e(TAG, "Step 3 FAILED: Failed to create TUN interface")
            stopProtocolEngine(config.protocol)
            return false
        }
        tunPfd = tunFd
        Log.i(TAG, "Step 3 DONE: TUN created, fd=${tunFd.fd}")

        // Step 4: Start tun2socks — bridges TUN ↔ SOCKS5:10808 ↔ engine ↔ remote server
        // hev-socks5-tunnel (JNI) for all protocols
        Log.i(TAG, "Step 4: Starting tun2socks (hev-socks5-tunnel JNI)...")
        // Both Xray and Hysteria2 are reached through XrayEngine.SOCKS5_PORT.
        // Hysteria2Engine.SOCKS5_PORT is also 10808, so the two constants must stay equal. Passing
        // "udp" here, where Cloak passes "tcp", keeps UDP going through the SOCKS5 port.
        val t2sResult = tun2socksEngine.start(tunFd, XrayEngine.SOCKS5_PORT, "udp")
        if (!t2sResult) {
            Log.e(TAG, "Step 4 FAILED: tun2socks failed to start")
            // Undoes the steps in reverse order: the TUN first, then the engine.
            tunFd.close()
            tunPfd = null
            stopProtocolEngine(config.protocol)
            return false
        }

        Log.i(TAG, "=== connectSingle SUCCESS: ${config.protocol} → SOCKS5:10808 → TUN:${tunFd.fd} → hev-socks5-tunnel ===")
        return true
    } catch (e: CancellationException) {
        // Cancelled: the disconnect or reconnect that replaces this connect, or the service's
        // end, stops what it started.
        throw e
    } catch (e: Exception) {
        // Any other exception gives the same false as a failed step and is logged with its stack
        // trace.
        Log.e(TAG, "connectSingle error: ${e.message}", e)
        return false
    }
}
