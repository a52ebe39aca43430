/*
 * Polls on its own IO coroutine scope. startMonitoring launches a loop that rereads the table
 * every five seconds and publishes the result through clientsFlow. stopMonitoring cancels that
 * loop and empties the list.
 */
package com.talrario.android.service

import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lists the devices connected to the hotspot by polling the kernel's neighbour table
 * (/proc/net/arp) for complete entries on hotspot interfaces. Where the OS denies the read,
 * the list stays empty.
 */
class ClientMonitor {
    companion object {
        private const val TAG = "ClientMonitor"
        private const val POLL_INTERVAL_MS = 5_000L
        /**
         * Bit in the ARP flags column that is set once an entry is resolved.
         */
        private const val ARP_FLAG_COMPLETE = 0x2

        /** Interface names Android gives its soft AP. */
        private val HOTSPOT_INTERFACE = Regex("^(ap|swlan|softap)\\w*$|^wlan[1-9]\\d*$")
    }

    private val _clients = MutableStateFlow<List<TetheredClient>>(emptyList())
    val clientsFlow: StateFlow<List<TetheredClient>> = _clients.asStateFlow()

    /**
     * Snapshot of the latest poll, the same value clientsFlow holds.
     */
    val connectedClients: List<TetheredClient> get() = _clients.value

    /**
     * The SupervisorJob keeps the scope usable after one of its jobs fails or is cancelled.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pollJob: Job? = null

    fun startMonitoring() {
        // Cancelling the old job first means a repeated start restarts the loop instead of running
        // two.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                // Reads before waiting, so the list fills as soon as monitoring starts.
                _clients.value = readClients()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stopMonitoring() {
        pollJob?.cancel()
        pollJob = null
        // Cleared after the cancel so that collectors see no clients once monitoring has stopped.
        _clients.value = emptyList()
    }

    private fun readClients(): List<TetheredClient> = try {
        // IP address, HW type, Flags, HW address, Mask, Device
        File("/proc/net/arp").readLines().drop(1).mapNotNull { line ->
            val f = line.trim().split(Regex("\\s+"))
            // Example: flags "0x2" becomes 2, which has the complete bit set; "0x0" is an
            // incomplete entry and is dropped. A line whose third column is not hex is skipped.
            val flags = f.getOrNull(2)?.removePrefix("0x")?.toIntOrNull(16) ?: return@mapNotNull null
            // The Device column must look like a hotspot interface: swlan0 and wlan1 match, but
            // wlan0 does not.
            if (f.size < 6 || flags and ARP_FLAG_COMPLETE == 0 || !HOTSPOT_INTERFACE.matches(f[5])) null
            else TetheredClient(ipAddress = f[0], macAddress = f[3], interfaceName = f[5])
        }
    } catch (e: Exception) {
        Log.d(TAG, "Neighbour table unreadable: ${e.message}")
        emptyList()
    }
}
