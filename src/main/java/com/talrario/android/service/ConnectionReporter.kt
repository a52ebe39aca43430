package com.talrario.android.service

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.telephony.TelephonyManager
import android.util.Log
import com.talrario.android.BuildConfig
import com.talrario.android.domain.model.VpnProtocol
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Fire-and-forget telemetry reporter.
 * Sends connection results to the health report endpoint.
 * Failures are SILENT — reporting must never block or crash the VPN.
 *
 * The SSL socket is protected from VPN TUN capture once a VpnService
 * has been set, so the report does not go through the tunnel itself.
 */
@Singleton
class ConnectionReporter @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "ConnectionReporter"
        private const val REPORT_URL = "https://vpn-service.example/api/v1/health/report"
        private const val MIRROR_URL = "https://mirror.vpn-service.example/api/v1/health/report"
        /**
         * Applies to connect and read separately, so one URL can wait about 10 s before the mirror
         * is tried.
         */
        private const val TIMEOUT_MS = 5000
    }

    /**
     * SupervisorJob keeps one failed report from cancelling the scope for later ones; IO because
     * the send blocks on the network.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Running VpnService whose protect() is applied to outgoing report
     * sockets so they bypass VPN TUN. null while no service is set.
     */
    @Volatile
    var vpnService: VpnService? = null

    /**
     * Report a connection result (success or failure).
     * Call this ONCE after connection attempt resolves.
     *
     * @param protocol  Protocol that was used
     * @param serverIp  Server IP (will be used as identifier — NOT user's IP)
     * @param serverPort Port number
     * @param success   Whether the tunnel was verified working
     * @param latencyMs Time to verified tunnel (null if failed)
     * @param failReason Short reason string (null if success)
     * @param tunnelVerified Whether outbound traffic test succeeded
     */
    fun report(
        protocol: VpnProtocol,
        serverIp: String,
        serverPort: Int,
        success: Boolean,
        latencyMs: Long? = null,
        failReason: String? = null,
        tunnelVerified: Boolean? = null
    ) {
        // Returns at once; callers never wait on the send or see its result.
        scope.launch {
            try {
                val payload = buildPayload(protocol, serverIp, serverPort, success, latencyMs, failReason, tunnelVerified)
                sendReport(payload)
            } catch (e: Exception) {
                // Silent — telemetry must NEVER crash the app
                Log.d(TAG, "Report failed (non-critical): ${e.message}")
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun buildPayload(
        protocol: VpnProtocol,
        serverIp: String,
        serverPort: Int,
        success: Boolean,
        latencyMs: Long?,
        failReason: String?,
        tunnelVerified: Boolean?
    ): JSONObject {
        // as? turns a missing service into null instead of throwing.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        // Network type: wifi / mobile / unknown
        val networkType = when {
            // Wi-Fi is checked first, so a network with both transports reports "wifi"; no active
            // network gives "unknown".
            cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "mobile"
            else -> "unknown"
        }

        // Operator (MCC+MNC) — NOT SIM number, just network operator code
        val operatorCode = tm?.networkOperator ?: ""   // e.g. "25099" (MCC+MNC)
        // A missing TelephonyManager yields empty strings, so both operator keys are always sent.
        val operatorName = tm?.networkOperatorName ?: ""

        return JSONObject().apply {
            put("protocol",     protocolToKey(protocol))
            put("server_ip",    serverIp)
            put("server_port",  serverPort)
            put("success",      success)
            put("network_type", networkType)
            put("operator_code", operatorCode)
            put("operator_name", operatorName)
            // Optional fields are left out instead of being sent as null.
            if (latencyMs != null)    put("latency_ms",      latencyMs)
            if (failReason != null)   put("fail_reason",     failReason)
            if (tunnelVerified != null) put("tunnel_verified", tunnelVerified)
            put("app_version",  BuildConfig.VERSION_NAME)
            // Seconds, not milliseconds: 1700000000123 ms becomes 1700000000.
            put("ts",           System.currentTimeMillis() / 1000)
        }
    }

    private fun sendReport(payload: JSONObject) {
        // Try primary URL then mirror
        val urls = listOf(REPORT_URL, MIRROR_URL)
        // Default factory that the protecting factory below delegates to.
        val base = SSLSocketFactory.getDefault() as SSLSocketFactory
        // The mirror is tried only when the primary throws or answers outside 2xx; the first 2xx
        // response returns.
        for (urlStr in urls) {
            try {
                val conn = URL(urlStr).openConnection() as HttpsURLConnection
                conn.apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    connectTimeout = TIMEOUT_MS
                    readTimeout    = TIMEOUT_MS
                    doOutput       = true

                    // Protect the socket from VPN TUN so the POST bypasses the tunnel.
                    sslSocketFactory = object : SSLSocketFactory() {
                        // Cipher suite lists come straight from the default factory, so the
                        // wrapper advertises the same set.
                        override fun getDefaultCipherSuites(): Array<String> = base.defaultCipherSuites
                        override fun getSupportedCipherSuites(): Array<String> = base.supportedCipherSuites

                        // Unconnected socket for an HTTPS stack that connects it itself, then
                        // layers TLS over it below: protected first, so its TCP handshake also
                        // leaves outside the tunnel.
                        override fun createSocket(): Socket = Socket().also { vpnService?.protect(it) }

                        // Layered socket: protect the underlying socket, then wrap in TLS.
                        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
                            // vpnService is read on every call; while it is null the socket is
                            // left as is and follows normal routing.
                            vpnService?.protect(s)
                            return base.createSocket(s, host, port, autoClose)
                        }

                        // Fresh connection. Protect BEFORE connecting so
                        // the TCP handshake itself exits unmasked, then wrap in TLS.
                        override fun createSocket(host: String, port: Int): Socket {
                            // Created unconnected so protect() runs before connect(); the TCP
                            // handshake then already leaves outside the tunnel instead of being
                            // captured by TUN.
                            val raw = Socket()
                            vpnService?.protect(raw)
                            raw.connect(InetSocketAddress(host, port), TIMEOUT_MS)
                            // autoClose is true, so closing the TLS socket also closes raw.
                            return base.createSocket(raw, host, port, true)
                        }

                        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
                            base.createSocket(host, port, localHost, localPort)

                        override fun createSocket(host: InetAddress, port: Int): Socket =
                            base.createSocket(host, port)

                        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
                            base.createSocket(address, port, localAddress, localPort)
                    }
                }

                // Reading responseCode completes the request, and it must happen before
                // disconnect(), which also runs when the write or the read throws.
                val code = try {
                    conn.outputStream.use { os ->
                        os.write(payload.toString().toByteArray(Charsets.UTF_8))
                    }
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }

                // A non-2xx code falls through to the next URL; after the last URL the report is
                // dropped without logging.
                if (code in 200..299) {
                    Log.d(TAG, "Reported: ${payload.optString("protocol")}@${payload.optString("server_ip")} success=${payload.optBoolean("success")}")
                    return   // success — no need to try mirror
                }
            } catch (e: Exception) {
                // swallow and try next URL
            }
        }
    }

    /**
     * No else branch, so a new VpnProtocol value will not compile until it gets a key here.
     */
    internal fun protocolToKey(p: VpnProtocol): String = when (p) {
        VpnProtocol.VLESS_REALITY -> "vless"
        VpnProtocol.TROJAN       -> "trojan"
        VpnProtocol.HYSTERIA2    -> "hysteria2"
        VpnProtocol.AMNEZIAWG    -> "amneziawg"
        VpnProtocol.CLOAK_OPENVPN -> "cloak_openvpn"
        VpnProtocol.AUTO         -> "auto"
    }
}
