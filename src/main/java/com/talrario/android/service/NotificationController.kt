/*
 * Creates the low-importance channel once, when the singleton is built, and posts the VPN's
 * notifications on it. The status notification always uses STATUS_ID, so each notifyStatus
 * replaces the previous one. The warning has its own ID and never touches the status notification.
 * shouldWarnTraffic only decides; the caller posts the warning.
 */
package com.talrario.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.talrario.android.R
import com.talrario.android.domain.model.TrafficState
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The VPN's notifications: the foreground status notification and the daily traffic warning.
 */
@Singleton
class NotificationController @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Example for shouldWarnTraffic: with a limit of 1000 bytes, the warning starts at 800 used
     * (800 >= 800.0) and not at 799. A limit of Long.MAX_VALUE means no warning at all.
     */
    companion object {
        const val CHANNEL_ID = "vpn_status"
        const val STATUS_ID = 1
        const val TRAFFIC_WARNING_ID = 2

        /** Share of the daily limit from which the user is warned. */
        private const val WARN_SHARE = 0.8

        /** A free plan at or past 80% of its limit, not yet over it, is warned. */
        fun shouldWarnTraffic(state: TrafficState): Boolean =
            !state.isPremium && state.limitBytes != Long.MAX_VALUE && !state.isLimitExceeded &&
                state.usedBytes >= state.limitBytes * WARN_SHARE
    }

    /**
     * !! throws at construction if no NotificationManager is returned.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    init {
        // On API 26 and later the channel must exist before any notify. IMPORTANCE_LOW shows
        // notifications without sound. Creating the channel again with the same ID does not reset
        // what the user changed.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
    }

    /** Status notification with [text]; a tap opens the app. */
    fun build(text: String): Notification {
        // Null when the package has no launcher activity; the notification is then built without a
        // tap action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val builder = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
        if (launch != null) {
            // Newer Android versions require a mutability flag on PendingIntents; FLAG_IMMUTABLE
            // satisfies it.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
        }
        return builder.build()
    }

    fun notifyStatus(text: String) = manager.notify(STATUS_ID, build(text))

    fun notifyTrafficWarning(state: TrafficState) {
        val text = context.getString(R.string.notif_traffic_warning, state.usedFormatted, state.limitFormatted)
        // Uses the same TRAFFIC_WARNING_ID each time, so a repeated warning replaces the old one.
        // It is not ongoing, so the user can dismiss it.
        manager.notify(
            TRAFFIC_WARNING_ID,
            Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .build()
        )
    }
}
