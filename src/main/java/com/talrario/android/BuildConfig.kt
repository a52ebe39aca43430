/*
 * Compile-time constants for the release variant: debug flag, application id, Iran-build flag and
 * version name.
 */
package com.talrario.android

/**
 * What the Gradle build would generate for the main (non-Iran) release variant.
 */
object BuildConfig {
    const val DEBUG: Boolean = false
    const val APPLICATION_ID: String = "com.talrario.android"
    const val IS_IRAN_BUILD: Boolean = false
    const val VERSION_NAME: String = "0.9.812-iran"
}
