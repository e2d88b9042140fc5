/*
 * Walks OnboardingActivity's three pages and both of its ways out. Back is pressed on every page,
 * and the activity must still be running afterwards. Titles are gathered from every page the
 * ViewPager has created, since it keeps neighbouring pages laid out as well. The notifications
 * set-up button must open NotificationsActivity without finishing onboarding.
 */
package nz.prilavia.police.android.nzpolice

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import nz.prilavia.police.android.nzpolice.ui.Onboarding.OnboardingActivity
import nz.prilavia.police.android.nzpolice.ui.more.notifications.NotificationsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Test
    fun pagesLabelsAndExits() {
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pager = a.findViewById<ViewPager>(R.id.onboarding_view_pager)
        val next = a.findViewById<Button>(R.id.next_onboarding_button)
        val seen = mutableListOf<String>()
        val titles = mutableSetOf<String>()
        // Each round records the page index and button label, e.g. the last round records 2 Get
        // Started. Next is clicked only in the first two rounds, which leaves the final click for
        // the finishing step.
        repeat(3) {
            (0 until pager.childCount).mapTo(titles) { pager.getChildAt(it).findViewById<TextView>(R.id.onboarding_title_view).text.toString() }
            seen += "${pager.currentItem} ${next.text}"
            a.onBackPressed()
            if (it < 2) next.performClick()
            waitFor { true }
        }
        assertEquals(listOf("0 Next", "1 Next", "2 Get Started"), seen)
        assertEquals(setOf("Kia Ora", "Quick Access", "Stay Informed"), titles)
        assertEquals(false, a.isFinishing)

        // findViewsWithText searches the pager's children, and single() fails unless exactly one
        // view carries that text.
        val setUp = ArrayList<View>().also { pager.findViewsWithText(it, "Set up notifications", View.FIND_VIEWS_WITH_TEXT) }
        setUp.single().performClick()
        assertEquals(NotificationsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // On the last page the same button finishes the activity instead of moving to another
        // page.
        next.performClick()
        assertEquals(true, a.isFinishing)

        val skipped = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        skipped.findViewById<View>(R.id.skip_onboarding_button).performClick()
        assertEquals(true, skipped.isFinishing)
    }
}
