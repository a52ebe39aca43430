package standin.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.talrario.android.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.backend.BackendStandIn
import standin.keystore.AndroidKeyStoreStandIn
import standin.vpn.ShadowVpnDevice

/**
 * STAND-IN for the device that starts the app: the one command of the README,
 * `mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * It starts the backend stand-in, does the host's part (engine stand-ins of stubs/bin in the
 * native library folder, VPN permission granted, the device's keystore and VPN plumbing; names
 * map to this machine through stubs/hosts, which surefire hands to the JVM), launches the app's
 * own Application and MainActivity, lets the UI settle, saves the window as
 * target/start-app.png and prints the texts on screen (a first start: the welcome screen). Its
 * name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w411dp-h891dp-xxhdpi", shadows = [ShadowVpnDevice::class, ShadowVpnDevice.Builder::class])
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        BackendStandIn.start().use {
            AndroidKeyStoreStandIn.install()
            val app = RuntimeEnvironment.getApplication()
            val libDir = Host.installEngines(app)
            Host.grantVpnPermission()
            Host.online(app)

            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                // The splash fades after 1.6 s; the network line and the update check answer meanwhile.
                repeat(40) {
                    // Each round advances the main looper and the Compose clock by 100 ms of fake
                    // time, so 40 rounds cover 4 s, well past the 1.6 s splash. The 50 ms real
                    // sleep gives background threads answering the network and update calls wall
                    // time, which the fake clocks don't.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    compose.mainClock.advanceTimeBy(100)
                    Thread.sleep(50)
                }
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val root = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    val png = File("target/start-app.png")
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot: ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
                }
                println("Texts on screen:")
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().forEach { node ->
                        node.config[SemanticsProperties.Text].forEach { println("  ${it.text}") }
                    }
            }
            libDir.deleteRecursively()
        }
    }
}
