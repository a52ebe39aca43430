/*
 * Sums the bytes fed in by add for each uid and answers for any uid, giving 0 for one never seen,
 * where the platform gives UNSUPPORTED for uids other than the caller's.
 */
package shadows

import android.net.TrafficStats
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * STAND-IN for the device's per-app traffic counters (the kernel's byte counts per uid), which
 * Robolectric does not keep. Enable it with `@Config(shadows = [ShadowUidTrafficStats::class])`;
 * [add] plays the kernel counting the bytes an app moved. The counters only grow, as the kernel's
 * do. It answers the per-uid byte counts that the VPN service and the main screen's speed read.
 */
@Implements(TrafficStats::class)
class ShadowUidTrafficStats {
    companion object {
        private val rx = ConcurrentHashMap<Int, Long>()
        private val tx = ConcurrentHashMap<Int, Long>()

        /** [uid] received [rxBytes] and sent [txBytes] more. */
        fun add(uid: Int, rxBytes: Long, txBytes: Long) {
            rx.merge(uid, rxBytes, Long::plus)
            tx.merge(uid, txBytes, Long::plus)
        }

        @JvmStatic
        @Implementation
        fun getUidRxBytes(uid: Int): Long = rx[uid] ?: 0

        @JvmStatic
        @Implementation
        fun getUidTxBytes(uid: Int): Long = tx[uid] ?: 0

        @JvmStatic
        @Resetter
        fun reset() {
            rx.clear()
            tx.clear()
        }
    }
}
