/*
 * Three flags, each changed only through its own pair of methods and readable from any thread;
 * nothing here touches the network.
 */
package com.talrario.android.service

import android.util.Log

/**
 * Forwarding state for the traffic of hotspot clients. An app can't change the kernel's firewall,
 * routes or interfaces: on the device the OS routes its hotspot. This class keeps the state the
 * manager sets: forwarding on/off, client isolation, and the kill-switch block while the VPN is down.
 */
class TrafficForwarder {
    companion object {
        private const val TAG = "TrafficForwarder"
    }

    /**
     * Volatile with a private setter: readers on other threads see the latest value, and only the
     * methods below change it.
     */
    @Volatile var isForwardingEnabled = false
        private set

    /** Clients may not reach each other, only the tunnel. */
    @Volatile var isIsolated = false
        private set

    /** Set by the kill switch: no client traffic goes out, even with forwarding on. */
    @Volatile var isBlocked = false
        private set

    fun enableForwarding() {
        isForwardingEnabled = true
        // Turning forwarding on also lifts a kill-switch block; disableForwarding leaves isBlocked
        // as it is.
        isBlocked = false
        Log.i(TAG, "Forwarding enabled")
    }

    fun disableForwarding() {
        isForwardingEnabled = false
        Log.i(TAG, "Forwarding disabled")
    }

    fun addIsolationRules() {
        isIsolated = true
        Log.i(TAG, "Client isolation on")
    }

    fun removeIsolationRules() {
        isIsolated = false
        Log.i(TAG, "Client isolation off")
    }

    fun blockForwarding() {
        // Leaves isForwardingEnabled unchanged; the block stays on top of it until
        // unblockForwarding or enableForwarding.
        isBlocked = true
        Log.w(TAG, "Forwarding blocked")
    }

    fun unblockForwarding() {
        isBlocked = false
        Log.i(TAG, "Forwarding unblocked")
    }
}
