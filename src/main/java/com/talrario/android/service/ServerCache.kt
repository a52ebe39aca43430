/*
 * Keeps one config per protocol. putLastWorking overwrites the entry, and getLastWorking returns
 * null until an entry is set or after clear.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Remembers, per requested protocol, the last server that connected, so a reconnect tries it
 * first. MainViewModel clears it before a reconnect the user asked for (server, mode or protocol
 * change), so that one starts from a fresh server list.
 */
@Singleton
class ServerCache @Inject constructor() {

    /**
     * A ConcurrentHashMap, so puts from a connect and a clear from elsewhere can run on different
     * threads.
     */
    private val lastWorking = ConcurrentHashMap<VpnProtocol, VpnConfig>()

    fun putLastWorking(protocol: VpnProtocol, config: VpnConfig) {
        lastWorking[protocol] = config
    }

    fun getLastWorking(protocol: VpnProtocol): VpnConfig? = lastWorking[protocol]

    fun clear() {
        lastWorking.clear()
    }
}
