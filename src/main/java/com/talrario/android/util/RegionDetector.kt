/*
 * Normalises a country code by trimming and upper-casing it, then matches it to a region: three
 * single-country regions, a set-based Central Asia group, and OTHER for everything else.
 */
package com.talrario.android.util

import com.talrario.android.domain.model.UserRegion

/**
 * Maps a country to the [UserRegion] that decides server ordering and routing.
 */
object RegionDetector {

    /**
     * This set is checked only after the single-country branches, so " uz" trims and upper-cases
     * to "UZ" and maps to CENTRAL_ASIA.
     */
    private val CENTRAL_ASIA = setOf("KZ", "UZ", "KG", "TJ", "TM")

    /**
     * @param code ISO 3166-1 alpha-2 country code in any case (SIM or locale country); blank or
     *   unknown codes give [UserRegion.OTHER].
     */
    fun countryCodeToRegion(code: String): UserRegion = when (val c = code.trim().uppercase()) {
        "RU" -> UserRegion.RUSSIA
        "CN" -> UserRegion.CHINA
        "IR" -> UserRegion.IRAN
        in CENTRAL_ASIA -> UserRegion.CENTRAL_ASIA
        else -> UserRegion.OTHER
    }
}
