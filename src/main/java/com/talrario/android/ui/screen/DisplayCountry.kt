/*
 * Builds the server picker's rows. It keeps only locations whose country has real servers, names
 * each one in Russian through Locale, and puts the automatic choice first. flagOf turns the
 * country code into an emoji flag.
 */
package com.talrario.android.ui.screen

import com.talrario.android.ui.viewmodel.ServerLocation
import java.util.Locale

/**
 * One row of the server picker: [code] is what `selected_server` stores ("auto", "de" or
 * "de:Frankfurt"), [flag] the emoji flag, [label] the Russian country name (with the city when a
 * country has several).
 */
data class DisplayCountry(val code: String, val flag: String, val label: String)

/**
 * The picker's rows: automatic choice first, then every location whose country has servers.
 */
internal fun displayCountries(locations: List<ServerLocation>, realCountryCodes: Set<String>): List<DisplayCountry> =
    listOf(DisplayCountry("auto", "🌐", "Автовыбор")) + locations
        .filter { it.countryCode in realCountryCodes }
        .map { loc ->
            val country = Locale("", loc.countryCode.uppercase(Locale.ROOT)).getDisplayCountry(Locale("ru"))
            // The city is added only for a country:city code with a non-blank city, e.g.
            // "de:Frankfurt" gives "Германия, Frankfurt"; plain "de" gives just "Германия".
            val label = if (loc.code.contains(':') && !loc.city.isNullOrBlank()) "$country, ${loc.city}" else country
            // flagOf drops non-letters and shifts each letter from the first regional indicator,
            // e.g. "de" gives 0x1F1E6 + 3 and 0x1F1E6 + 4.
            DisplayCountry(loc.code, flagOf(loc.countryCode), label)
        }

/** Two regional-indicator symbols for a two-letter country code ("de" → 🇩🇪). */
private fun flagOf(countryCode: String): String =
    countryCode.uppercase(Locale.ROOT).filter { it in 'A'..'Z' }
        .map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
