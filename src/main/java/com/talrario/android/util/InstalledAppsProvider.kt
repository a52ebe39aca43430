/*
 * Queries the package manager on the IO dispatcher for activities that answer the launcher intent
 * and turns them into label-sorted InstalledApp entries for the tunnel exclusion list.
 */
package com.talrario.android.util

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** An app the user can exclude from the tunnel. */
data class InstalledApp(
    val packageName: String,
    val label: String
)

/**
 * Lists the launchable installed apps (one entry per package, this app left out), sorted by label.
 */
object InstalledAppsProvider {
    suspend fun getInstalledApps(context: Context): List<InstalledApp> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A package with several launcher activities keeps only its first through distinctBy, and
        // sorting on lowercased labels stops case from splitting the order, so "alpha" sorts
        // before "Beta".
        pm.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { InstalledApp(it.packageName, pm.getApplicationLabel(it).toString()) }
            .sortedBy { it.label.lowercase() }
    }
}
