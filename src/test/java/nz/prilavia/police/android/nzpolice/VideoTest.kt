/*
 * Checks that a news row with videos plays one of them full screen, and that both the close button
 * and back end playback. A district is saved before start so the news list loads at once. The test
 * waits for the list and the banner, then scrolls to the third row, which must yield two
 * VideoFragments. It plays the first video twice, ending it a different way each time.
 */
package nz.prilavia.police.android.nzpolice

import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.ui.common.FullscreenVideoViewFragment
import nz.prilavia.police.android.nzpolice.ui.common.VideoFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoTest {

    @Test
    fun newsRowVideoPlaysFullScreenAndEnds() {
        // commit writes synchronously, so the values are stored before MainActivity reads them;
        // the file name and keys must match the ones MainActivity reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
            .putString("nz.prilavia.police.android.nzpolice.PREFERENCE_KEY_DISTRICT_LINKS", "/api/v1/news/district/5")
            .putString("nz.prilavia.police.android.nzpolice.PREFERENCE_KEY_DISTRICT_NAME", "Wellington").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun videos() = main.supportFragmentManager.fragments.filterIsInstance<VideoFragment>()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // The banner is part of the chrome that full screen hides and restores, so waiting for it
        // here keeps the later visibility checks independent of timing.
        waitFor { list.adapter!!.itemCount > 2 && main.findViewById<View>(R.id.emergency_banner_view).visibility == View.VISIBLE }
        list.scrollToPosition(2)
        waitFor { videos().size == 2 }
        val row = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.dots_indicator).visibility)
        assertEquals(listOf("Body cameras on patrol", "How the footage is stored"),
            videos().map { it.view!!.findViewById<TextView>(R.id.video_description_label).text.toString() })
        // video_container is listed last because it is the only one of these views shown during
        // full screen, so [false, false, false, true] means full screen and the reverse means
        // normal mode.
        val chrome = listOf(R.id.toolbar, R.id.nav_view, R.id.emergency_banner_view, R.id.video_container)
        fun shown() = chrome.map { main.findViewById<View>(it).visibility == View.VISIBLE }

        // Each lambda is one way to end playback. Both pass through the same play steps, and each
        // must restore the chrome and remove the tagged fragment.
        for (end in listOf({ f: FullscreenVideoViewFragment -> f.closeButton.performClick() }, { _ -> main.onBackPressed() })) {
            videos()[0].view!!.findViewById<View>(R.id.play_button).performClick()
            waitFor { true }
            val player = main.supportFragmentManager.findFragmentByTag("fullscreen_video_view") as FullscreenVideoViewFragment
            assertEquals(listOf(false, false, false, true), shown())
            // The path is read from the VideoView's shadow, which records the path that was set.
            assertEquals("https://news-api.example/videos/a.mp4", shadowOf(player.view!!.findViewById<VideoView>(R.id.video_view)).videoPath)
            end(player)
            waitFor { true }
            assertEquals(listOf(true, true, true, false), shown())
            assertEquals(null, main.supportFragmentManager.findFragmentByTag("fullscreen_video_view"))
        }
    }
}
