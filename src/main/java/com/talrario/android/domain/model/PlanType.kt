package com.talrario.android.domain.model

/**
 * Tariff plans.
 */
enum class PlanType {
    /**
     * Cached licenses store these names. Renaming a constant turns old rows into FREE.
     */
    FREE,           // Бесплатный тариф
    BASIC,          // Monthly тариф
    STANDARD,
    OPTIMAL,
    PRO,
    PROFESSIONAL,   // Yearly тариф
    BUSINESS,
    CORPORATE
}
