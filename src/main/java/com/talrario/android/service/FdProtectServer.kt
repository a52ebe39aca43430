/*
 * start binds the path and hands it to a daemon thread that serves one client at a time; stop ends
 * that thread and removes the path. The server field is shared between the caller's thread and the
 * serving thread: the loop runs only while the field still holds the server it was started with.
 * connectSingle stops the previous instance before it starts a new one on the same path.
 */
package com.talrario.android.service

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.Os
import android.util.Log
import java.io.File
import kotlin.concurrent.thread

/**
 * Unix socket at [path] through which engine processes hand over the descriptors of their
 * outbound sockets (SCM_RIGHTS). Each one is protect()ed so its traffic bypasses the TUN; the
 * engine gets one byte back, 1 when every descriptor was protected, else 0.
 */
class FdProtectServer(
    private val service: VpnService,
    private val path: String,
) {
    companion object {
        private const val TAG = "FdProtectServer"

        /**
         * A fixed file name, so each new server reuses and replaces the same path.
         */
        fun socketPath(dir: File): String = File(dir, "protect_path").absolutePath
    }

    /**
     * Volatile because stop() clears it on the caller's thread while the serve loop reads it on
     * its own thread.
     */
    @Volatile private var server: LocalServerSocket? = null
    /**
     * The bound socket under the server; stop() closes it after the server.
     */
    private var bound: LocalSocket? = null

    fun start() {
        // A leftover file from an earlier run would make bind fail, so it is removed first.
        File(path).delete()
        try {
            val socket = LocalSocket()
            socket.bind(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
            val srv = LocalServerSocket(socket.fileDescriptor)
            bound = socket
            server = srv
            // The thread is given this srv rather than reading the field, so it can tell when it
            // has been replaced.
            thread(isDaemon = true, name = TAG) { serve(srv) }
        } catch (e: Throwable) {
            // Without it engines still run; their sockets are just not protected.
            Log.w(TAG, "Cannot serve $path: ${e.message}")
        }
    }

    private fun serve(srv: LocalServerSocket) {
        // Identity check: the loop ends once stop() clears server or a new start() replaces it.
        while (server === srv) {
            try {
                srv.accept().use { client ->
                    client.inputStream.read()
                    val fds = client.ancillaryFileDescriptors.orEmpty()
                    // A request with no descriptors is answered with 0.
                    var ok = fds.isNotEmpty()
                    for (fd in fds) {
                        // protect runs before && ok, so every descriptor is still tried after one
                        // fails. For example, results true, false, true give ok false after three
                        // protect calls.
                        ParcelFileDescriptor.dup(fd).use { ok = service.protect(it.fd) && ok }
                        // The received descriptor is closed here and the dup is closed by use, so
                        // neither stays open in the app.
                        Os.close(fd)
                    }
                    client.outputStream.write(if (ok) 1 else 0)
                }
            } catch (e: Exception) {
                // Errors that happen after a stop come from the wake-up connection or the closed
                // socket, and they are not logged.
                if (server === srv) Log.w(TAG, "protect request failed: ${e.message}")
            }
        }
    }

    fun stop() {
        // A second stop() returns here.
        val srv = server ?: return
        server = null
        // accept() does not return on close, so a last connection wakes it.
        runCatching { LocalSocket().use { it.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM)) } }
        runCatching { srv.close() }
        runCatching { bound?.close() }
        bound = null
        File(path).delete()
    }
}
