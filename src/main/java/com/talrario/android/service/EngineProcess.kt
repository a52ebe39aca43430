/*
 * Runs engine programs as child processes and tells when they are ready. ProgramEngine keeps at
 * most one EngineProcess and a VpnState flow. runProgram stops the old process, lets the subclass
 * write its files and build the new process, then waits until the SOCKS5 port accepts connections.
 * EngineProcess starts the program, drains its merged output on a daemon thread into logcat and a
 * ten-line tail, and stops it in two stages. The tail supplies the error text when the port never
 * opens.
 */
package com.talrario.android.service

import android.util.Log
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnFailReason
import com.talrario.android.domain.model.VpnState
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * An engine that runs one program from the native library folder and is connected once the
 * program serves SOCKS5 on [socksPort] (Hysteria2Engine, CloakEngine).
 */
abstract class ProgramEngine(private val tag: String, private val socksPort: Int) {
    /**
     * Protected so that subclasses can set Disconnected themselves when they stop; state exposes
     * it read-only.
     */
    protected val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /**
     * The one running program: runProgram replaces it and stopProcess clears it, so an engine
     * never has more than one.
     */
    private var process: EngineProcess? = null

    /**
     * Stops any running program, then starts [binary] through [start] and waits for its SOCKS5
     * port: Connected, or Error(SERVER_UNREACHABLE) with the program stopped.
     */
    internal suspend fun runProgram(config: VpnConfig, binary: File, start: (File) -> EngineProcess): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Stopping first frees socksPort from a previous run before the new program tries to
            // bind it.
            stopProcess()
            _state.value = VpnState.Connecting
            try {
                // A missing binary throws inside the try, so it ends in the same Error state and
                // failure Result as a program that died.
                if (!binary.exists()) throw FileNotFoundException("${binary.name} not found")
                val p = start(binary)
                // Stored before the wait, so the catch's stopProcess also kills a program that
                // never opened its port.
                process = p
                // p.output holds the last ten lines; take(300) caps them at 300 characters for the
                // message.
                if (!p.awaitPort(socksPort)) throw IOException("${binary.name} exited or SOCKS5 not ready: ${p.output.take(300)}")
                _state.value = VpnState.Connected(config.protocol, config.serverName)
                Log.i(tag, "${binary.name} connected to ${config.serverHost}:${config.serverPort}")
                Result.success(Unit)
            } catch (e: Exception) {
                stopProcess()
                _state.value = VpnState.Error(VpnFailReason.SERVER_UNREACHABLE, e.message ?: "${binary.name} failed")
                Log.e(tag, "${binary.name} connect failed: ${e.message}")
                Result.failure(e)
            }
        }

    protected fun stopProcess() {
        process?.stop()
        process = null
    }
}

/**
 * An engine program from the native library folder, run until [stop]. Its output goes to logcat;
 * the last lines are kept for error messages.
 */
internal class EngineProcess(private val tag: String, command: List<String>, workDir: File? = null) {
    /**
     * stderr is merged into stdout so that the single reader thread drains both; a pipe nobody
     * reads can stall the child once its buffer fills.
     */
    private val process = ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start()
    private val tail = ArrayDeque<String>()

    init {
        // The loop ends at end of stream, when the process exits or is destroyed; runCatching
        // drops any read error that comes with that.
        thread(isDaemon = true, name = tag) {
            runCatching {
                process.inputStream.bufferedReader().forEachLine { line ->
                    Log.d(tag, line)
                    // Locked because this thread writes tail while output reads it from the
                    // caller's thread.
                    synchronized(tail) {
                        tail.addLast(line)
                        // Example: the 11th line pushes out the 1st, so at most 10 lines are kept.
                        if (tail.size > 10) tail.removeFirst()
                    }
                }
            }
        }
    }

    val isAlive: Boolean get() = process.isAlive

    val output: String get() = synchronized(tail) { tail.joinToString("\n") }

    /** Polls 127.0.0.1:[port] every 300 ms until it accepts; false once the process has exited or time is up. */
    suspend fun awaitPort(port: Int, timeoutMs: Long = 20_000L): Boolean {
        // Wall-clock deadline. With the 20000 ms default and connections refused at once, each try
        // costs about 300 ms of delay, which gives roughly 66 tries.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline && process.isAlive) {
            try {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }
                // The port answered, but this counts only if this process is still alive; if the
                // program has died while something else answers on the port, the result is false.
                return process.isAlive
            } catch (_: Exception) {
                delay(300)
            }
        }
        return false
    }

    /**
     * Calls destroy() first, then destroyForcibly() if the process has not exited within 2 s,
     * waiting up to 1 s more. A call can block about 3 s; runProgram and
     * Hysteria2Engine.disconnect call it on Dispatchers.IO.
     */
    fun stop() {
        process.destroy()
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            process.waitFor(1, TimeUnit.SECONDS)
        }
    }
}
