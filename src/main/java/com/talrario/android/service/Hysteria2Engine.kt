/*
 * Connects by writing a client config and running the hysteria2 program through runProgram, which
 * then waits for port 10808. connect rewrites the config file on every call; disconnect stops the
 * program and sets Disconnected.
 */
package com.talrario.android.service

import android.content.Context
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnState
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the hysteria2 client (`libhysteria2.so client`, YAML `config` in its working directory)
 * and provides SOCKS5 at 127.0.0.1:10808.
 */
@Singleton
class Hysteria2Engine @Inject constructor(
    @ApplicationContext private val context: Context
) : ProgramEngine(TAG, SOCKS5_PORT) {
    companion object {
        private const val TAG = "Hysteria2Engine"
        /**
         * connectSingle reaches this engine through XrayEngine.SOCKS5_PORT, so this value has to
         * match that one.
         */
        const val SOCKS5_PORT = 10808
    }

    /**
     * The binary is an executable shipped under a .so name in the native library folder;
     * runProgram fails before the lambda runs if the file is missing.
     */
    suspend fun connect(config: VpnConfig): Result<Unit> =
        runProgram(config, File(context.applicationInfo.nativeLibraryDir, "libhysteria2.so")) { binary ->
            val workDir = File(context.filesDir, "hysteria2").apply { mkdirs() }
            // Written before the process starts, overwriting the config of the previous
            // connection.
            File(workDir, "config").writeText(buildConfig(config))
            // workDir becomes the process's working directory, which is where the program finds
            // the config file.
            EngineProcess(TAG, listOf(binary.absolutePath, "client", "--disable-update-check"), workDir)
        }

    /**
     * Does not go through runProgram, so the state goes straight to Disconnected with no
     * Connecting step.
     */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        stopProcess()
        _state.value = VpnState.Disconnected
    }

    /**
     * trimMargin strips each line up to its |, and a newline is appended at the end. Example: host
     * h, port 443, null password and null sni give "server: h:443", an empty auth and "sni: h".
     */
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
