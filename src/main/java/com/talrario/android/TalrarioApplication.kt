/*
 * Application entry point. Hilt generates its base class and builds the singleton graph from it.
 */
package com.talrario.android

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class TalrarioApplication : Hilt_TalrarioApplication()
