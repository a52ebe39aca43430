/*
 * Records the underlying networks and excluded apps a VPN service sets. protect here only checks
 * the descriptor's sign, where the device also binds the socket outside the tunnel.
 */
package standin.vpn

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

/**
 * STAND-IN for the device's VPN plumbing, which Robolectric does not provide: the tunnel the
 * system would create and the calls that need the system's connectivity service.
 * Enable with `@Config(shadows = [ShadowVpnDevice::class, ShadowVpnDevice.Builder::class])`.
 */
@Implements(VpnService::class)
class ShadowVpnDevice : ShadowVpnService() {
    companion object {
        /** Networks last handed to setUnderlyingNetworks. */
        @Volatile var underlyingNetworks: List<Network>? = null

        /** Apps the last established tunnel leaves out. */
        @Volatile var disallowedApps: List<String> = emptyList()
    }

    @Implementation
    protected fun setUnderlyingNetworks(networks: Array<Network>?): Boolean {
        underlyingNetworks = networks?.toList()
        return true
    }

    @Implementation
    protected fun protect(socket: Int): Boolean = socket >= 0

    /**
     * establish() hands back a real descriptor: the read-write end of a fresh pipe, which the
     * tunnel engines read packets from as from a TUN device. It ends when the app closes it.
     */
    @Implements(VpnService.Builder::class)
    class Builder {
        @RealObject private lateinit var builder: VpnService.Builder
        private val disallowed = mutableListOf<String>()

        @Implementation
        protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
            disallowed += packageName
            return builder
        }

        @Implementation
        protected fun establish(): ParcelFileDescriptor {
            val fifo = File(System.getProperty("java.io.tmpdir"), "tun-" + UUID.randomUUID())
            check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0) { "mkfifo failed" }
            try {
                disallowedApps = disallowed.toList()
                // Always gives a descriptor in this stub, where the platform gives null when the
                // app has not been prepared for VPN use.
                return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
            } finally {
                fifo.delete()
            }
        }
    }
}
