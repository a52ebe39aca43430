/*
 * Serves local-only hotspot requests with a generated configuration.
 */
package shadows

import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiManager

/**
 * STAND-IN for the device's Wi-Fi service answering local-only hotspot requests, which
 * Robolectric's ShadowWifiManager does not cover. Enable it with
 * `@Config(shadows = [ShadowLocalOnlyHotspotWifiManager::class])`.
 *
 * startLocalOnlyHotspot brings the soft AP up as the OS does: one request per app at a time, an
 * SSID `AndroidShare_NNNN` and a random WPA2 passphrase chosen by the system, and onStarted
 * posted to the caller's handler with a reservation that carries them. Closing the reservation
 * takes the hotspot down. No interface, route or firewall rule of this machine is touched.
 */
@Implements(WifiManager::class)
class ShadowLocalOnlyHotspotWifiManager : ShadowWifiManager() {
    @RealObject
    private lateinit var realWifiManager: WifiManager

    /** The running hotspot's configuration, null when it is down. */
    var localOnlyHotspot: SoftApConfiguration? = null
        private set

    private var requested = false

    @Implementation
    protected fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        // This stub makes no permission or location check, where the platform requires
        // CHANGE_WIFI_STATE, fine location and location turned on before it accepts the request.
        check(!requested) { "Caller already has an active LocalOnlyHotspot request" }
        requested = true
        val random = SecureRandom()
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        val config = SoftApConfiguration.Builder()
            .setSsid("AndroidShare_" + (1000 + random.nextInt(9000)))
            .setPassphrase((1..12).map { chars[random.nextInt(chars.length)] }.joinToString(""),
                SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            .build()
        (handler ?: Handler(Looper.getMainLooper())).post {
            localOnlyHotspot = config
            callback.onStarted(realWifiManager.LocalOnlyHotspotReservation(config))
        }
    }

    /** Called by LocalOnlyHotspotReservation.close(). */
    @Implementation
    protected fun stopLocalOnlyHotspot() {
        requested = false
        localOnlyHotspot = null
    }
}
