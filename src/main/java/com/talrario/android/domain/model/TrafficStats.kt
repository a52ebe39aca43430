package com.talrario.android.domain.model

/**
 * Byte counters of the running protocol engine.
 */
data class TrafficStats(
    val uploadBytes: Long = 0,
    val downloadBytes: Long = 0
)
