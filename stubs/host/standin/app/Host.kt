package standin.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/**
 * STAND-IN for the installer's and the device's part around the app under Robolectric: the
 * engine programs in the native library folder, the VPN permission the user granted, and a
 * network with internet access.
 */
object Host {
    /** Copies the engine stand-ins of stubs/bin into a fresh native library folder; returns it. */
    fun installEngines(app: Application): File {
        val libDir = Files.createTempDirectory("native-lib").toFile()
        app.applicationInfo.nativeLibraryDir = libDir.path
        File("stubs/bin").listFiles()!!.forEach { it.copyTo(File(libDir, it.name)).setExecutable(true) }
        return libDir
    }

    /** The user has granted the VPN permission: VpnService.prepare answers null. */
    fun grantVpnPermission() = ShadowVpnService.setPrepareResult(null)

    /** The active network (Robolectric's Wi-Fi) reports internet access. */
    fun online(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
