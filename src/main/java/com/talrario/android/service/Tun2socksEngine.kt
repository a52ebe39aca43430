/*
 * Connects a TUN file descriptor to a local SOCKS5 port. It tries HevSocks5Tunnel first, and if
 * that returns false or throws, it launches the bundled libtun2socks.so executable with the
 * descriptor number as an argument. start always calls stop first, so an earlier tunnel or child
 * process from this object is torn down before a new one begins. useJni records which path was
 * last chosen, and getTrafficStats asks HevSocks5Tunnel for figures only when that path is in use.
 * isRunning is true if either path is up.
 */
package com.talrario.android.service

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.forEachLine
import kotlin.io.use

/**
 * Bridges TUN file descriptor to SOCKS5 proxy.
 *
 * Primary: HevSocks5Tunnel JNI.
 * Fallback: tun2socks process via ProcessBuilder (libtun2socks.so).
 */
@Singleton
class Tun2socksEngine
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
    ) {
        companion object {
            private const val TAG = "Tun2socksEngine"
        }

        private var fallbackProcess: Process? = null
        private var useJni = true

        fun start(
            tunPfd: ParcelFileDescriptor,
            socks5Port: Int = XrayEngine.SOCKS5_PORT,
            udpMode: String = "udp",
        ): Boolean {
            // Stop any existing tunnel first
            stop()

            // Catching Throwable sends any failure from the JNI path to the process fallback,
            // including a native library that cannot be linked.
            return try {
                Log.i(TAG, ">>> HevSocks5Tunnel.start fd=${tunPfd.fd} port=$socks5Port")
                val ok = HevSocks5Tunnel.start(context, tunPfd, socks5Port, udpMode)
                if (ok) {
                    useJni = true
                    Log.i(TAG, "<<< JNI OK, tunnel running")
                    true
                } else {
                    Log.w(TAG, "<<< JNI returned false, trying fallback")
                    startProcessFallback(tunPfd, socks5Port)
                }
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "<<< UnsatisfiedLinkError: ${e.message}", e)
                startProcessFallback(tunPfd, socks5Port)
            } catch (e: Throwable) {
                Log.e(TAG, "<<< Exception: ${e.javaClass.name}: ${e.message}", e)
                startProcessFallback(tunPfd, socks5Port)
            }
        }

        private fun startProcessFallback(
            tunPfd: ParcelFileDescriptor,
            socks5Port: Int,
        ): Boolean {
            // Set before the binary check, so a failed fallback also leaves getTrafficStats
            // returning an empty result.
            useJni = false
            val dir = context.applicationInfo.nativeLibraryDir
            val binary = java.io.File(dir, "libtun2socks.so")
            if (!binary.exists()) {
                Log.e(TAG, "libtun2socks.so missing")
                return false
            }
            return try {
                // Only the numeric descriptor goes to the child in its arguments; tunPfd is
                // neither closed nor detached here.
                val rawFd = tunPfd.fd
                Log.e(TAG, "Fallback process fd=$rawFd")
                val cmd =
                    listOf(
                        binary.absolutePath,
                        "-device",
                        "fd://$rawFd",
                        "-proxy",
                        "socks5://127.0.0.1:$socks5Port",
                        "-loglevel",
                        "info",
                    )
                // Merging stderr into stdout lets a single reader thread drain all output.
                val pb = ProcessBuilder(cmd).redirectErrorStream(true)
                fallbackProcess = pb.start()
                // Forward the process output to logcat
                Thread {
                    // The daemon thread reads until the stream closes. It reads the field again,
                    // so it exits quietly if stop has already cleared it.
                    try {
                        val p = fallbackProcess ?: return@Thread
                        val ist = p.inputStream ?: return@Thread
                        ist.bufferedReader().use { reader ->
                            reader.forEachLine { line ->
                                Log.i(TAG, "tun2socks: $line")
                            }
                        }
                    } catch (_: Exception) {
                    }
                }.apply { isDaemon = true }.start()
                // Blocks the caller for 800 ms and counts a process still alive then as success;
                // an exit after this check is not reported from here.
                Thread.sleep(800)
                val alive = fallbackProcess?.isAlive == true
                if (!alive) Log.e(TAG, "process died")
                alive
            } catch (e: Exception) {
                Log.e(TAG, "Fallback err: ${e.message}")
                false
            }
        }

        // An error from the JNI stop is logged and still lets the process teardown run.
        fun stop() {
            try {
                if (HevSocks5Tunnel.isRunning) {
                    HevSocks5Tunnel.stop()
                }
            } catch (e: Exception) {
                Log.w(TAG, "stop: ${e.message}")
            }
            // The field is cleared before teardown, so isRunning turns false at once.
            fallbackProcess?.let { proc ->
                fallbackProcess = null
                proc.destroy()
                try {
                    // Asks the process to end, waits up to 3 seconds, then kills it forcibly.
                    if (!proc.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)) {
                        proc.destroyForcibly()
                    }
                } catch (_: Exception) {
                }
            }
            Log.i(TAG, "tun2socks stopped")
        }

        val isRunning: Boolean
            get() = HevSocks5Tunnel.isRunning || (fallbackProcess?.isAlive == true)

        // The process path returns a default TrafficStatsResult, because no counters are read from
        // the child.
        fun getTrafficStats(): HevSocks5Tunnel.TrafficStatsResult =
            if (useJni) {
                HevSocks5Tunnel.getStats()
            } else {
                HevSocks5Tunnel.TrafficStatsResult()
            }
    }
