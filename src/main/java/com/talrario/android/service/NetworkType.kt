/*
 * Sorts a network into one of three kinds by its transport flags.
 */
package com.talrario.android.service

import android.net.NetworkCapabilities

/** Kind of the underlying (non-VPN) network the tunnel runs over. */
enum class NetworkType {
    WIFI,
    CELLULAR,
    OTHER;

    companion object {
        /**
         * Wi-Fi is checked first, so a network with both transports counts as WIFI; null
         * capabilities give OTHER.
         */
        fun of(caps: NetworkCapabilities?): NetworkType = when {
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> WIFI
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> CELLULAR
            else -> OTHER
        }
    }
}
