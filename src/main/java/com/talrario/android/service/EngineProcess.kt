package com.talrario.android.service

import android.util.Log
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.delay

/**
 * An engine program from the native library folder, run until [stop]. Its output goes to logcat;
 * the last lines are kept for error messages.
 */
internal class EngineProcess(private val tag: String, command: List<String>, workDir: File? = null) {
    private val process = ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start()
    private val tail = ArrayDeque<String>()

    init {
        thread(isDaemon = true, name = tag) {
            runCatching {
                process.inputStream.bufferedReader().forEachLine { line ->
                    Log.d(tag, line)
                    synchronized(tail) {
                        tail.addLast(line)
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
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline && process.isAlive) {
            try {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }
                return process.isAlive
            } catch (_: Exception) {
                delay(300)
            }
        }
        return false
    }

    fun stop() {
        process.destroy()
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            process.waitFor(1, TimeUnit.SECONDS)
        }
    }
}
