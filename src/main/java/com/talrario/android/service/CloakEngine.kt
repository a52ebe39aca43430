/*
 * Starts the Cloak client as a native program through ProgramEngine. connect writes a JSON config
 * to app storage and passes ProgramEngine the command line. The SOCKS5 port given to the base
 * class is the local listener. forceDisconnected stops the process and resets the state.
 */
package com.talrario.android.service

import android.content.Context
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnState
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/**
 * Runs the Cloak client (`libck-client.so -c ckclient.json -s host -p port -i 127.0.0.1 -l 1984`),
 * which carries the OpenVPN server's traffic and provides SOCKS5 at 127.0.0.1:1984.
 */
@Singleton
class CloakEngine @Inject constructor(
    @ApplicationContext private val context: Context
) : ProgramEngine(TAG, SOCKS5_PORT) {
    companion object {
        private const val TAG = "CloakEngine"
        /**
         * Public so that other code can reach the local SOCKS5 listener. It must match the -l
         * argument.
         */
        const val SOCKS5_PORT = 1984
    }

    suspend fun connect(config: VpnConfig): Result<Unit> =
        runProgram(config, File(context.applicationInfo.nativeLibraryDir, "libck-client.so")) { binary ->
            val configFile = File(context.filesDir, "ckclient.json")
            // Written before the process is built, so the file exists when the client reads it via
            // -c. Each connect overwrites it, formatted with an indent of two.
            configFile.writeText(buildConfig(config).toString(2))
            // -s and -p name the remote Cloak server; -i and -l set the local listen address and
            // port.
            EngineProcess(TAG, listOf(
                binary.absolutePath, "-c", configFile.absolutePath,
                "-s", config.serverHost, "-p", config.serverPort.toString(),
                "-i", "127.0.0.1", "-l", SOCKS5_PORT.toString(),
            ))
        }

    /** Stops ck-client and reports Disconnected. */
    fun forceDisconnected() {
        stopProcess()
        // Set after stopProcess returns, whatever state the engine was in before.
        _state.value = VpnState.Disconnected
    }

    /**
     * Fixed settings: direct transport, OpenVPN proxy method, AES-GCM, four connections, a Chrome
     * browser signature and a 300-second stream timeout.
     */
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
