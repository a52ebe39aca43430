package com.talrario.android.service

import android.content.Context
import android.util.Log
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnState
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs the Cloak client (`libck-client.so -c ckclient.json -s host -p port -i 127.0.0.1 -l 1984`),
 * which carries the OpenVPN server's traffic and provides SOCKS5 at 127.0.0.1:1984.
 */
@Singleton
class CloakEngine @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "CloakEngine"
        const val SOCKS5_PORT = 1984
    }

    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    private var process: EngineProcess? = null

    suspend fun connect(config: VpnConfig): Result<Unit> = withContext(Dispatchers.IO) {
        forceDisconnected()
        _state.value = VpnState.Connecting
        try {
            val binary = File(context.applicationInfo.nativeLibraryDir, "libck-client.so")
            if (!binary.exists()) throw FileNotFoundException("libck-client.so not found")
            val configFile = File(context.filesDir, "ckclient.json")
            configFile.writeText(buildConfig(config).toString(2))
            val p = EngineProcess(TAG, listOf(
                binary.absolutePath, "-c", configFile.absolutePath,
                "-s", config.serverHost, "-p", config.serverPort.toString(),
                "-i", "127.0.0.1", "-l", SOCKS5_PORT.toString(),
            ))
            process = p
            if (!p.awaitPort(SOCKS5_PORT)) throw IOException("ck-client exited or SOCKS5 not ready: ${p.output.take(300)}")
            _state.value = VpnState.Connected(config.protocol, config.serverName)
            Log.i(TAG, "ck-client connected to ${config.serverHost}:${config.serverPort}")
            Result.success(Unit)
        } catch (e: Exception) {
            forceDisconnected()
            _state.value = VpnState.Error(VpnFailReason.SERVER_UNREACHABLE, e.message ?: "ck-client failed")
            Log.e(TAG, "ck-client connect failed: ${e.message}")
            Result.failure(e)
        }
    }

    /** Stops ck-client and reports Disconnected. */
    fun forceDisconnected() {
        process?.stop()
        process = null
        _state.value = VpnState.Disconnected
    }

    private fun buildConfig(c: VpnConfig) = JSONObject()
        .put("Transport", "direct")
        .put("ProxyMethod", "openvpn")
        .put("EncryptionMethod", "aes-gcm")
        .put("UID", c.cloakUid ?: "")
        .put("PublicKey", c.cloakPublicKey ?: "")
        .put("ServerName", c.cloakServerName ?: c.sni ?: c.serverHost)
        .put("NumConn", 4)
        .put("BrowserSig", "chrome")
        .put("StreamTimeout", 300)
}
