/*
 * Regions the app distinguishes. ServerConfig maps each one to a preferred city.
 */
package com.talrario.android.domain.model

/**
 * Where the user is, which decides server ordering and routing.
 */
enum class UserRegion {
    RUSSIA,
    CHINA,
    IRAN,
    CENTRAL_ASIA,
    OTHER
}
