/*
 * Runs a SOCKS5 server on loopback only, and passes each of its outbound sockets to
 * VpnService.protect before connecting. start launches an accept loop in an IO coroutine scope.
 * Each accepted client gets its own coroutine running handleClient, which answers the no-auth
 * greeting, parses one CONNECT request, dials the destination and then relays bytes both ways in
 * two more coroutines. The volatile running flag is shared by the accept loop and both relay
 * loops; stop clears it, cancels the scope and closes the listening socket.
 */
package com.talrario.android.service

import android.net.VpnService
import android.util.Log
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * SOCKS5 proxy server running inside the VPN app process.
 *
 * Outbound connections are made through sockets passed to
 * VpnService.protect(socket), so they bypass the TUN device.
 */
class ProtectingProxy(
    private val vpnService: VpnService,
    private val listenPort: Int = PROXY_PORT,
) {
    companion object {
        const val PROXY_PORT = 10807
        private const val TAG = "ProtectingProxy"
    }

    /**
     * Read by several IO threads. start sets it before launching, so a second start call returns
     * at once.
     */
    @Volatile private var running = false
    private var serverSocket: ServerSocket? = null
    /**
     * SupervisorJob keeps one failing client coroutine from cancelling the accept loop or other
     * clients.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun start() {
        if (running) return
        running = true

        scope.launch {
            try {
                serverSocket = ServerSocket().also {
                    it.reuseAddress = true
                    // Bind ONLY to loopback
                    it.bind(InetSocketAddress("127.0.0.1", listenPort))
                }
                Log.i(TAG, "Protecting SOCKS5 proxy listening on 127.0.0.1:$listenPort")

                while (running && isActive) {
                    try {
                        // accept blocks. stop closes serverSocket, which makes accept throw
                        // IOException and ends the loop; the running check keeps that expected
                        // error out of the log.
                        val client = serverSocket!!.accept()
                        launch { handleClient(client) }
                    } catch (e: IOException) {
                        if (running) Log.w(TAG, "Accept error: ${e.message}")
                        break
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start protecting proxy: ${e.message}")
                // Not running, so a later start() tries again.
                running = false
            }
        }
    }

    private suspend fun handleClient(client: Socket) {
        var outbound: Socket? = null
        try {
            // Unbuffered, so the relay below reads on from where the request ends.
            val inStream = DataInputStream(client.getInputStream())
            val outStream = client.getOutputStream()

            // SOCKS5 greeting
            val ver = inStream.read()
            if (ver != 0x05) {
                Log.w(TAG, "Not SOCKS5 (version=$ver)")
                client.close()
                return
            }
            // At end of stream read returns -1, and ByteArray(-1) throws; the outer catch logs
            // that and the finally block closes the socket.
            val nMethods = inStream.read()
            inStream.readFully(ByteArray(nMethods)) // read but ignore method list
            // Always picks method 0x00 (no authentication), whatever methods the client offered.
            outStream.write(byteArrayOf(0x05, 0x00)) // no auth

            // SOCKS5 request
            inStream.read() // ver
            val cmd = inStream.read()
            inStream.read() // rsv
            val atyp = inStream.read()

            // Reply code 0x07 means command not supported. Holding the socket open lets a client
            // that keeps the association alive see a closed connection only when it closes it
            // itself.
            if (cmd == 0x03) {
                // UDP ASSOCIATE: report it as not supported, then hold the
                // control connection until the client closes it.
                outStream.write(byteArrayOf(0x05, 0x07, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
                try {
                    while (inStream.read() != -1) {}
                } catch (_: Exception) {}
                client.close()
                return
            }
            if (cmd != 0x01) { // not CONNECT
                outStream.write(byteArrayOf(0x05, 0x07, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
                client.close()
                return
            }

            // Parse destination
            val destHost = when (atyp) {
                0x01 -> {
                    val ip = ByteArray(4).also { inStream.readFully(it) }
                    // Masks each signed byte to 0..255, e.g. byte -64 becomes 192.
                    ip.joinToString(".") { (it.toInt() and 0xFF).toString() }
                }
                0x03 -> {
                    // Domain names carry a one-byte length. The name is resolved later, when
                    // InetSocketAddress is built for the connect.
                    val len = inStream.read()
                    ByteArray(len).also { inStream.readFully(it) }.toString(Charsets.UTF_8)
                }
                0x04 -> {
                    val ip = ByteArray(16).also { inStream.readFully(it) }
                    java.net.InetAddress.getByAddress(ip).hostAddress
                }
                else -> { client.close(); return }
            }
            // Port is two big-endian bytes, e.g. 0x01, 0xBB gives 443.
            val destPort = (inStream.read() shl 8) or inStream.read()

            // Connect to destination via a protected socket (bypasses VPN TUN)
            val destSocket = Socket().also { outbound = it }
            // protect must run before connect so the socket routes outside the TUN device. A false
            // result is only logged, and the connection still proceeds.
            if (!vpnService.protect(destSocket)) {
                Log.w(TAG, "protect() failed for $destHost:$destPort")
            }

            try {
                // Gives up after 10 seconds and replies 0x04 (host unreachable).
                destSocket.connect(
                    InetSocketAddress(destHost, destPort),
                    10_000,
                )
            } catch (e: Exception) {
                Log.d(TAG, "Connect failed to $destHost:$destPort: ${e.message}")
                outStream.write(byteArrayOf(0x05, 0x04, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
                client.close()
                return
            }

            // Success response
            val localAddr = destSocket.localAddress.address
            val localPort = destSocket.localPort
            // Reply layout: VER, REP=0 (success), RSV, ATYP=1, four address bytes, two big-endian
            // port bytes; e.g. local port 40000 gives 0x9C, 0x40.
            val response = ByteArray(10)
            response[0] = 0x05; response[1] = 0x00; response[2] = 0x00; response[3] = 0x01
            System.arraycopy(localAddr.takeLast(4).toByteArray(), 0, response, 4, 4)
            response[8] = (localPort shr 8).toByte()
            response[9] = (localPort and 0xFF).toByte()
            outStream.write(response)

            // Bidirectional relay
            val upload = scope.launch {
                try {
                    val buf = ByteArray(32768)
                    val o = destSocket.getOutputStream()
                    while (running) {
                        val n = inStream.read(buf)
                        if (n <= 0) break
                        o.write(buf, 0, n)
                        o.flush()
                    }
                } catch (_: Exception) {}
                runCatching { destSocket.shutdownOutput() }
            }
            // Destination to client. It mirrors upload by half-closing the client's output once
            // the destination ends.
            val download = scope.launch {
                try {
                    val buf = ByteArray(32768)
                    val i = destSocket.getInputStream()
                    while (running) {
                        val n = i.read(buf)
                        if (n <= 0) break
                        outStream.write(buf, 0, n)
                        outStream.flush()
                    }
                } catch (_: Exception) {}
                runCatching { client.shutdownOutput() }
            }

            // Waits for both directions before the finally block closes both sockets.
            upload.join()
            download.join()

        } catch (e: Exception) {
            Log.d(TAG, "handleClient error: ${e.message}")
        } finally {
            runCatching { client.close() }
            runCatching { outbound?.close() }
        }
    }

    fun stop() {
        running = false
        // Cancelling the scope ends the accept coroutine and all client coroutines. Relay loops
        // blocked in read stop only when their sockets close or running is seen false.
        scope.cancel()
        runCatching { serverSocket?.close() }
        serverSocket = null
        Log.i(TAG, "Protecting proxy stopped")
    }
}
