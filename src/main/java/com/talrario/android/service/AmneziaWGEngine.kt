/*
 * Manages one AmneziaWG tunnel in the native library. connect builds settings from VpnConfig,
 * turns on an interface over the given TUN descriptor and keeps the handle that comes back.
 * Progress is published through the state flow. disconnect turns that handle off. The handle is
 * the only shared state, and every connect first tears down any previous tunnel.
 */
package com.talrario.android.service

import android.util.Log
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnState
import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.amnezia.awg.GoBackend

/**
 * AmneziaWG through its native library: the tunnel runs on the TUN descriptor itself, with no
 * SOCKS5 port and no tun2socks.
 */
@Singleton
class AmneziaWGEngine @Inject constructor() {
    companion object {
        private const val TAG = "AmneziaWGEngine"
    }

    /**
     * Starts as Disconnected. For each attempt, observers see Connecting, then either Connected or
     * Error.
     */
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /**
     * -1 means no tunnel is up. Any non-negative value is a handle returned by the library.
     */
    private var handle = -1

    suspend fun connect(config: VpnConfig, tunFd: Int): Result<Unit> = withContext(Dispatchers.IO) {
        // Runs before Connecting is published, so a reconnect briefly emits Disconnected.
        disconnect()
        _state.value = VpnState.Connecting
        try {
            // buildSettings runs inside the try block. A missing or malformed key therefore
            // becomes an Error state and a failed Result instead of an exception thrown to the
            // caller.
            val h = GoBackend.awgTurnOn("awg0", tunFd, buildSettings(config))
            // The library signals refusal with a negative return. Throwing here sends that case
            // through the same Error path.
            if (h < 0) throw IllegalStateException("awgTurnOn refused (code $h)")
            handle = h
            _state.value = VpnState.Connected(config.protocol, config.serverName)
            Log.i(TAG, "AmneziaWG up to ${config.serverHost}:${config.serverPort}")
            Result.success(Unit)
        } catch (e: Exception) {
            // Every failure is reported with reason SERVER_UNREACHABLE.
            _state.value = VpnState.Error(VpnFailReason.SERVER_UNREACHABLE, e.message ?: "AmneziaWG failed")
            Log.e(TAG, "AmneziaWG connect failed: ${e.message}")
            Result.failure(e)
        }
    }

    fun disconnect() {
        if (handle >= 0) GoBackend.awgTurnOff(handle)
        handle = -1
        _state.value = VpnState.Disconnected
    }

    /** The settings in the library's key=value form; keys go hex-encoded. */
    private fun buildSettings(c: VpnConfig): String = buildString {
        appendLine("private_key=${hex(c.awgPrivateKey)}")
        appendLine("jc=${c.awgJc}")
        appendLine("jmin=${c.awgJmin}")
        appendLine("jmax=${c.awgJmax}")
        appendLine("s1=${c.awgS1}")
        appendLine("s2=${c.awgS2}")
        appendLine("h1=${c.awgH1}")
        appendLine("h2=${c.awgH2}")
        appendLine("h3=${c.awgH3}")
        appendLine("h4=${c.awgH4}")
        // replace_peers drops any earlier peer before this one is added.
        appendLine("replace_peers=true")
        appendLine("public_key=${hex(c.awgPublicKey)}")
        // The preshared line is written only when the config has a preshared key.
        c.awgPresharedKey?.let { appendLine("preshared_key=${hex(it)}") }
        appendLine("endpoint=${c.serverHost}:${c.serverPort}")
        // Keepalive every 25 seconds. The two allowed_ip lines route all IPv4 and IPv6 traffic
        // into the tunnel.
        appendLine("persistent_keepalive_interval=25")
        appendLine("allowed_ip=0.0.0.0/0")
        appendLine("allowed_ip=::/0")
    }

    /**
     * Decodes standard Base64 and writes each byte as two lower-case hex digits, so a 32-byte key
     * becomes 64 characters. A null key throws IllegalArgumentException, and invalid Base64 throws
     * as well.
     */
    private fun hex(base64Key: String?): String =
        Base64.getDecoder().decode(requireNotNull(base64Key) { "AmneziaWG key missing" })
            .joinToString("") { "%02x".format(it) }
}
