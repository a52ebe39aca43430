package com.talrario.android.ui.viewmodel

/**
 * Server location data class.
 */
data class ServerLocation(
    val code: String,
    val countryCode: String,
    val city: String? = null,
    val serverCount: Int = 0
)
