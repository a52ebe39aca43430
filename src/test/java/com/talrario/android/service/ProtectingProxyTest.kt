/*
 * Tests ProtectingProxy as a SOCKS5 proxy on a fixed local port that relays to an echo server. The
 * echo server listens on the IPv6 wildcard and serves each connection on its own daemon thread
 * until the peer closes. Each finished connection is then counted in echoesClosed.
 * connectThroughProxy starts the proxy and performs the greeting and the CONNECT. tearDown stops
 * the proxy and closes the echo server after each test.
 */
package com.talrario.android.service

import android.net.VpnService
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtectingProxyTest {
    private val proxyPort = 18807
    private val proxy = ProtectingProxy(Robolectric.setupService(VpnService::class.java), proxyPort)
    private val echoesClosed = AtomicInteger()
    private val echo = ServerSocket(0, 50, InetAddress.getByName("::")).also { server ->
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val s = server.accept()
                    thread(isDaemon = true) { runCatching { s.getInputStream().copyTo(s.getOutputStream()) }; s.close(); echoesClosed.incrementAndGet() }
                }
            }
        }
    }

    @After
    fun tearDown() {
        proxy.stop()
        echo.close()
    }

    /** "ping" echoed back through the proxy, or "reply N" when the proxy refuses the CONNECT. */
    private fun connectThroughProxy(atyp: Int, address: ByteArray, port: Int = echo.localPort): String {
        proxy.start()
        // start may return before the proxy is listening, so the connect is retried up to 50
        // times, 50 ms apart; firstNotNullOf throws if none succeed.
        val socket = (1..50).firstNotNullOf { runCatching { Socket("127.0.0.1", proxyPort) }.getOrNull() ?: run { Thread.sleep(50); null } }
        socket.use { s ->
            s.soTimeout = 5000
            val out = s.getOutputStream()
            val input = DataInputStream(s.getInputStream())
            // The greeting is version 5, one method, method 0 (no authentication); byte 1 of the
            // reply is the method the proxy chose.
            out.write(byteArrayOf(5, 1, 0))
            assertEquals(0, ByteArray(2).also { input.readFully(it) }[1].toInt())
            // The port goes big-endian in two bytes; for example, 8080 is sent as 0x1F and then
            // 0x90.
            out.write(byteArrayOf(5, 1, 0, atyp.toByte()) + address +
                byteArrayOf((port shr 8).toByte(), port.toByte()))
            // Ten bytes is the reply length when the proxy reports an IPv4 bound address.
            val reply = ByteArray(10).also { input.readFully(it) }
            if (reply[1].toInt() != 0) return "reply ${reply[1]}"
            out.write("ping".toByteArray())
            return String(ByteArray(4).also { input.readFully(it) })
        }
    }

    @Test
    fun relaysToIpv4Destination() {
        assertEquals("ping", connectThroughProxy(1, byteArrayOf(127, 0, 0, 1)))
    }

    @Test
    fun relaysToIpv6Destination() {
        assertEquals("ping", connectThroughProxy(4, InetAddress.getByName("::1").address))
    }

    @Test
    fun closesTheOutboundSocketOfEachRelay() {
        fun openDescriptors() = File("/proc/self/fd").list()!!.size
        assertEquals("ping", connectThroughProxy(1, byteArrayOf(127, 0, 0, 1)))
        // One relay runs before the baseline, so anything the proxy opens only once is already
        // counted.
        while (echoesClosed.get() < 1) Thread.sleep(10)
        Thread.sleep(100)
        val before = openDescriptors()
        repeat(20) { assertEquals("ping", connectThroughProxy(1, byteArrayOf(127, 0, 0, 1))) }
        // A relay ends when the destination closes; the proxy then lets go of both its sockets.
        while (echoesClosed.get() < 21) Thread.sleep(10)
        Thread.sleep(100)
        // Twenty relays open forty sockets, so fewer than five extra descriptors means they were
        // released.
        assertTrue("descriptors ${openDescriptors()}, before $before", openDescriptors() < before + 5)
    }
}
