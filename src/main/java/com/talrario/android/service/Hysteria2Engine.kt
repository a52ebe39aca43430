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

/**
 * Runs the hysteria2 client (`libhysteria2.so client`, YAML `config` in its working directory)
 * and provides SOCKS5 at 127.0.0.1:10808.
 */
@Singleton
class Hysteria2Engine @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "Hysteria2Engine"
        const val SOCKS5_PORT = 10808
    }

    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    private var process: EngineProcess? = null

    suspend fun connect(config: VpnConfig): Result<Unit> = withContext(Dispatchers.IO) {
        stop()
        _state.value = VpnState.Connecting
        try {
            val binary = File(context.applicationInfo.nativeLibraryDir, "libhysteria2.so")
            if (!binary.exists()) throw FileNotFoundException("libhysteria2.so not found")
            val workDir = File(context.filesDir, "hysteria2").apply { mkdirs() }
            File(workDir, "config").writeText(buildConfig(config))
            val p = EngineProcess(TAG, listOf(binary.absolutePath, "client", "--disable-update-check"), workDir)
            process = p
            if (!p.awaitPort(SOCKS5_PORT)) throw IOException("hysteria2 exited or SOCKS5 not ready: ${p.output.take(300)}")
            _state.value = VpnState.Connected(config.protocol, config.serverName)
            Log.i(TAG, "hysteria2 connected to ${config.serverHost}:${config.serverPort}")
            Result.success(Unit)
        } catch (e: Exception) {
            stop()
            _state.value = VpnState.Error(VpnFailReason.SERVER_UNREACHABLE, e.message ?: "hysteria2 failed")
            Log.e(TAG, "hysteria2 connect failed: ${e.message}")
            Result.failure(e)
        }
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        stop()
        _state.value = VpnState.Disconnected
    }

    private fun stop() {
        process?.stop()
        process = null
    }

    private fun buildConfig(c: VpnConfig): String = """
        |server: ${c.serverHost}:${c.serverPort}
        |auth: ${c.password ?: ""}
        |tls:
        |  sni: ${c.sni ?: c.serverHost}
        |  insecure: false
        |fastOpen: true
        |socks5:
        |  listen: 127.0.0.1:$SOCKS5_PORT
    """.trimMargin() + "\n"
}
