/*
 * Drives a whole app start inside Robolectric and prints a text outline of the main screen. The
 * single method sets up Firebase, builds SplashScreen and advances the main looper's clock so the
 * splash's delayed start fires. It then builds MainActivity from the intent the splash started and
 * polls for the emergency banner. Finally it walks the visible view tree to print the title, tabs,
 * buttons, rows and texts, and renders the decor view to a PNG. main runs the class through
 * JUnitCore and maps the result to the exit code.
 */
package nz.prilavia.police.android.nzpolice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app as Android would (not a test; surefire does not run it): Firebase's start-up step,
 * SplashScreen as the launcher, its hand-over after 2.5 s, then the activity it asks for. Prints what
 * MainActivity shows and writes target/main-screen.png. Robolectric is the Android host, and its JUnit
 * runner is the only way to enter it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {

    @Test
    fun start() {
        startFirebase()
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // idleFor moves the looper's fake clock rather than wall time, so the splash's delayed
        // hand-over runs at once; the intent it started is then read from its shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val banner = main.findViewById<View>(R.id.emergency_banner_view)
        // The banner depends on a network answer from another thread, so the loop alternates
        // idling the main looper with real sleeps for up to 5 s. The screen is printed either way,
        // with the banner line only if the banner appeared.
        val end = System.currentTimeMillis() + 5000
        while (banner.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }

        println("Title: " + main.supportActionBar?.title)
        val tabs = main.findViewById<BottomNavigationView>(R.id.nav_view)
        println("Tabs: " + (0 until tabs.menu.size()).joinToString {
            tabs.menu.getItem(it).title.toString() + if (tabs.menu.getItem(it).isChecked) " (selected)" else ""
        })
        if (banner.visibility == View.VISIBLE) {
            println("Banner: " + main.findViewById<TextView>(R.id.emergency_description_label).text)
        }
        println("Buttons: " + visible(main.window.decorView).filterIsInstance<Button>().joinToString { it.text })
        visible(main.window.decorView).filterIsInstance<RecyclerView>().flatMap { visible(it) }
            .filterIsInstance<TextView>().forEach { println("Row: " + it.text) }
        visible(main.window.decorView).filter { it.parent !is RecyclerView && it is TextView && it !is Button }
            .forEach { println("Text: " + (it as TextView).text) }
        // generateSequence stops at the first null, so this drains every activity MainActivity
        // asked to start.
        println("Started next: " + generateSequence { shadowOf(main).nextStartedActivity }.joinToString { it.component?.shortClassName.orEmpty() })

        val root = main.window.decorView
        // The bitmap takes the decor view's laid-out size, so drawing the view fills it exactly.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/main-screen.png")
    }

    /**
     * Returns the view followed, depth first, by its visible descendants. A hidden view prunes its
     * whole subtree, because its children cannot be seen even when they are marked visible.
     */
    private fun visible(view: View): List<View> {
        if (view.visibility != View.VISIBLE) return emptyList()
        return listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { visible(view.getChildAt(it)) } else emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Running through JUnitCore gives the class the Robolectric runner and its Android
            // sandbox. Each failure's trace is printed, and any failure makes the exit code 1.
            val result = JUnitCore().run(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
