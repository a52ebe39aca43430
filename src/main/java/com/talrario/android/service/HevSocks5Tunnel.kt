/*
 * Starts, stops and reads counters for a native tunnel that forwards packets from a TUN file
 * descriptor to a SOCKS5 port on 127.0.0.1. start writes a YAML config into the app's files
 * directory and passes its path and the descriptor to the native service. A shared AtomicBoolean
 * records whether a start succeeded, so start first stops a running tunnel and stop does nothing
 * when none was started. getStats returns zeros whenever the native counters can't be read.
 */
package com.talrario.android.service

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import hev.sockstun.TProxyService
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wrapper around hev-socks5-tunnel JNI native library.
 */
object HevSocks5Tunnel {
    private const val TAG = "HevSocks5Tunnel"
    private val running = AtomicBoolean(false)

    data class TrafficStatsResult(
        val txPackets: Long = 0,
        val txBytes: Long = 0,
        val rxPackets: Long = 0,
        val rxBytes: Long = 0
    )

    /**
     * Start tun2socks. Loads SDK and runs the native tunnel.
     */
    fun start(
        context: Context,
        tunPfd: ParcelFileDescriptor,
        socks5Port: Int = XrayEngine.SOCKS5_PORT,
        udpMode: String = "udp"
    ): Boolean {
        // Restarting this way includes stop's 500 ms wait before the new tunnel is configured.
        if (running.get()) {
            Log.w(TAG, "Already running, stopping first")
            stop()
        }

        val fd = tunPfd.fd
        // A negative descriptor is rejected before the native library is touched.
        if (fd < 0) {
            Log.e(TAG, "Invalid TUN fd: $fd")
            return false
        }

        return try {
            Log.e(TAG, "=== HevSocks5Tunnel.start() ENTERED ===")
            // Make sure the native library is loaded
            try {
                // Any Throwable while loading, including link errors, returns false before a
                // config file is written.
                TProxyService.ensureLoaded()
                Log.e(TAG, "TProxyService.ensureLoaded() OK")
            } catch (t: Throwable) {
                Log.e(TAG, "TProxyService.ensureLoaded() FAILED: ${t.javaClass.name}: ${t.message}", t)
                return false
            }

            // Write config to file
            val configFile = File(context.filesDir, "hev-socks5-tunnel.yml")
            val config = buildConfig(socks5Port, udpMode)
            // The file is overwritten on each start, so it always holds the port and UDP mode of
            // the latest call.
            configFile.writeText(config)

            Log.e(TAG, "Starting: fd=$fd, socks5=127.0.0.1:$socks5Port, config=${configFile.absolutePath}")

            TProxyService.INSTANCE.TProxyStartService(configFile.absolutePath, fd)
            // The flag is set only if the native start call returned without throwing; otherwise
            // it stays false.
            running.set(true)

            // Give the native tunnel time to start before returning.
            Thread.sleep(300)

            Log.e(TAG, "hev-socks5-tunnel started successfully")
            true
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "UnsatisfiedLinkError: ${e.message}", e)
            false
        } catch (t: Throwable) {
            Log.e(TAG, "Start failed: ${t.javaClass.name}: ${t.message}", t)
            false
        }
    }

    /**
     * Stop tun2socks.
     * Waits 500ms after the native call so native threads can exit.
     */
    fun stop() {
        if (!running.get()) return
        try {
            TProxyService.INSTANCE.TProxyStopService()
            Thread.sleep(500) // Let native threads exit
            // The flag is also cleared when the native stop throws, so a later start won't try to
            // stop again.
            running.set(false)
            Log.i(TAG, "hev-socks5-tunnel stopped (waited 500ms for native thread)")
        } catch (e: Exception) {
            Log.w(TAG, "Stop error: ${e.message}")
            running.set(false)
        }
    }

    /**
     * Get current traffic stats.
     */
    fun getStats(): TrafficStatsResult {
        return try {
            val stats = TProxyService.INSTANCE.TProxyGetStats()
            // Values are read in the order tx packets, tx bytes, rx packets, rx bytes; fewer than
            // four gives all zeros.
            if (stats.size >= 4) {
                TrafficStatsResult(
                    txPackets = stats[0],
                    txBytes = stats[1],
                    rxPackets = stats[2],
                    rxBytes = stats[3]
                )
            } else {
                TrafficStatsResult()
            }
        } catch (e: Exception) {
            TrafficStatsResult()
        }
    }

    val isRunning: Boolean get() = running.get()

    /**
     * trimMargin removes everything up to each bar, so the YAML indentation is exactly what
     * follows it; udpMode is inserted as given.
     */
    private fun buildConfig(socks5Port: Int, udpMode: String = "udp"): String = """
        |tunnel:
        |  mtu: 1400
        |  multi-queue: true
        |  ipv4: 172.19.0.2
        |  ipv6: fd00::2
        |
        |socks5:
        |  port: $socks5Port
        |  address: 127.0.0.1
        |  udp: $udpMode
        |
        |misc:
        |  log-level: warning
        |  task-stack-size: 81920
        |  tcp-buffer-size: 65536
        |  udp-recv-buffer-size: 524288
        |  connect-timeout: 10000
        |  read-write-timeout: 300000
    """.trimMargin()
}
