/*
 * Checks the start-up path from SplashScreen to MainActivity, and that onboarding is started only
 * on the first MainActivity start. The splash receives an intent carrying url and type extras and
 * must pass both on to MainActivity. A second MainActivity built in the same test sees the state
 * the first one left and must not start onboarding again.
 */
package nz.prilavia.police.android.nzpolice

import android.content.Intent
import android.os.Looper
import com.google.android.material.bottomnavigation.BottomNavigationView
import nz.prilavia.police.android.nzpolice.ui.Onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Drains the shadow's queue of started intents until it returns null, so each call sees only
     * the starts made since the previous drain.
     */
    private fun startedActivities(activity: android.app.Activity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    @Test
    fun splashHandsOverToMainActivityWhichShowsItsTabsAndOnboardingOnce() {
        val notification = Intent().putExtra("url", "https://police.prilavia.nz/node/7").putExtra("type", "news")
        val splash = Robolectric.buildActivity(SplashScreen::class.java, notification).setup().get()
        // The fake clock is moved to 2.4 s and then by a further 100 ms, which pins the hand-over
        // to between 2.4 s and 2.5 s after setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertEquals(emptyList<Intent>(), startedActivities(splash))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val handOver = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, handOver.component?.className)
        assertEquals("https://police.prilavia.nz/node/7", handOver.getStringExtra("url"))
        assertEquals("news", handOver.getStringExtra("type"))
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, handOver).setup().get()
        val tabs = main.findViewById<BottomNavigationView>(R.id.nav_view).menu
        assertEquals(listOf("News", "Search", "Report", "More"), (0 until tabs.size()).map { tabs.getItem(it).title.toString() })
        assertEquals(1, startedActivities(main).count { it.component?.className == OnboardingActivity::class.java.name })

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(0, startedActivities(again).count { it.component?.className == OnboardingActivity::class.java.name })
    }
}
