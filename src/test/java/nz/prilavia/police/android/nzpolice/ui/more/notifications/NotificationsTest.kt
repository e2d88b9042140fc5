/*
 * Tests news notification settings and push handling. The first test toggles National News from
 * the More menu and then from NotificationsActivity. It checks the tick, the topic operations
 * queued in the Firebase app-id preferences, that a newly built screen restores the saved choice,
 * and the analytics lines. Other tests check that selectable NotificationType values have distinct
 * ids and follow a pushed message into MainActivity. startFirebase runs before each test, and row
 * waits through waitFor until a list row is bound.
 */
package nz.prilavia.police.android.nzpolice.ui.more.notifications

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.NotificationType
import nz.prilavia.police.android.nzpolice.services.MessagingService
import nz.prilavia.police.android.nzpolice.startFirebase
import nz.prilavia.police.android.nzpolice.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    @Before
    fun firebase() = startFirebase()

    /**
     * Retries until the list exists and holds a view holder for adapter position i. In the
     * notifications list, position 0 is the header and 1 the first selectable row.
     */
    private fun row(a: Activity, i: Int, list: Int = R.id.notifications_list_recycler_view): View {
        var v: View? = null
        waitFor { v = a.findViewById<RecyclerView>(list)?.findViewHolderForAdapterPosition(i)?.itemView; v != null }
        return v!!
    }

    /**
     * A subscribed row is one whose check view is VISIBLE.
     */
    private fun ticked(a: Activity) = row(a, 1).findViewById<View>(R.id.district_list_check).visibility == View.VISIBLE

    @Test
    fun toggleIsSubscribedSavedAndRestoredFromMoreMenuAndOnboardingScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        // Row 0 of the More list opens the notifications list inside MainActivity.
        row(main, 0, R.id.more_recyclerView).performClick()
        val header = row(main, 0)
        assertEquals(listOf("News", "Media releases, news, magazine stories and alerts"),
            listOf(R.id.header_title_label, R.id.header_description_label).map { header.findViewById<TextView>(it).text.toString() })
        assertEquals("National News", row(main, 1).findViewById<TextView>(R.id.district_list_name).text.toString())
        assertEquals(false, ticked(main))
        row(main, 1).performClick()
        assertEquals(true, ticked(main))
        // Topic changes are read from this preferences file. The entry gains an S! item for the
        // topic after subscribing and a U! item after unsubscribing.
        val topics = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        waitFor { topics.getString("topic_operation_queue", "")!!.contains("S!NATIONAL_NEWS") }

        // A separately built NotificationsActivity shows the choice made in MainActivity, so the
        // state comes from storage and not from the first screen.
        val settings = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        assertEquals(true, ticked(settings))
        row(settings, 1).performClick()
        assertEquals(false, ticked(settings))
        waitFor { topics.getString("topic_operation_queue", "")!!.contains("U!NATIONAL_NEWS") }
        // A third, freshly built screen confirms that the unsubscribe was saved too.
        assertEquals(false, ticked(Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()))
        // Keeping only the NATIONAL_NEWS lines, in order, proves one subscribe and then one
        // unsubscribe, with neither toggle logged twice.
        assertEquals(listOf("subscribed_to_notification {notification=NATIONAL_NEWS}", "unsubscribed_to_notification {notification=NATIONAL_NEWS}"),
            ShadowLog.getLogsForTag("AnalyticsLogger").map { it.msg }.filter { "NATIONAL_NEWS" in it })
    }

    @Test
    fun everySelectableTypeHasItsOwnId() {
        // Headers cannot be chosen and are left out; comparing the list size with the set size
        // fails on any duplicate notificationId.
        val ids = NotificationType.values().filter { !it.isHeader }.map { it.notificationId() }
        assertEquals(ids.size, ids.toSet().size)
    }

    @Test
    fun pushMessageBecomesANotificationThatOpensItsPage() {
        val url = "https://www.police.prilavia.nz/news/release/42"
        val service = Robolectric.setupService(MessagingService::class.java)
        // A second message before the first is tapped: its notification opens the newer page
        for (page in listOf("https://www.police.prilavia.nz/news/release/41", url)) {
            // The gcm.n.title and gcm.n.body keys give the notification text. from, url and type
            // are the message data.
            service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(Bundle().apply {
                mapOf("from" to "/topics/NATIONAL_NEWS", "url" to page, "type" to "news", "gcm.n.e" to "1",
                    "gcm.n.title" to "Road closed", "gcm.n.body" to "SH2 is closed").forEach { (k, v) -> putString(k, v) }
            }))
        }
        // single() requires the second message to replace the first notification rather than add
        // one, and its intent must open the newer release 42.
        val posted = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(listOf("Road closed", "SH2 is closed"),
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { posted.extras.getCharSequence(it).toString() })
        // savedIntent is the intent wrapped by the PendingIntent. Launching MainActivity with it
        // must reach the web detail destination with that url loaded.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        assertEquals(R.id.navigation_web_detail, main.navController.currentDestination?.id)
        assertEquals(url, shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // A page outside the police site is not opened in the app
        val outside = Robolectric.buildActivity(MainActivity::class.java, Intent(open).putExtra("url", "https://example.com/news")).setup().get()
        // With a url outside the police site, the activity stays on the district destination
        // instead.
        assertEquals(R.id.navigation_district, outside.navController.currentDestination?.id)
    }
}
