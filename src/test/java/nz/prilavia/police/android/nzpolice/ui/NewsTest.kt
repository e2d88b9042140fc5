/*
 * Exercises MainActivity's news features: choosing a district, paging and refreshing, search,
 * opening and sharing an article, the emergency banner, and BaseNewsViewModel's paging rules.
 * Answers arrive on OkHttp threads. The tests either idle the main looper with waitFor until the
 * views change, or wait on the owner's OkHttpClient dispatcher to prove nothing reaches the views
 * before the main thread runs. Started activities are read from shadows, and
 * DistrictListActivity's result is fed back by hand.
 */
package nz.prilavia.police.android.nzpolice.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.ui.common.BaseNewsViewModel
import nz.prilavia.police.android.nzpolice.ui.district.DistrictListActivity
import nz.prilavia.police.android.nzpolice.waitFor
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NewsTest {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Drains the started-activity queue up to the first match, discarding any starts before it;
     * null means nothing matched.
     */
    private fun started(a: Activity, match: (Intent) -> Boolean) =
        generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull(match)

    private fun districtRequest(a: Activity) = started(a) { it.component?.className == DistrictListActivity::class.java.name }

    /**
     * Reads the private client field by reflection, so the owner must declare a field of that name
     * holding an OkHttpClient; a rename breaks these tests only at run time.
     */
    private fun client(owner: Any) = owner.javaClass.getDeclaredField("client").apply { isAccessible = true }.get(owner) as OkHttpClient

    /** Waits for the owner's requests and their callbacks to end, without running the main looper. */
    private fun answered(owner: Any) {
        while (client(owner).dispatcher.runningCallsCount() > 0) Thread.sleep(20)
    }

    /**
     * Creates the activity without starting it and shows that its answer has not reached the
     * adapter. It then runs the rest of the lifecycle and waits for five laid-out rows, which the
     * tall screen of the class qualifier has room for.
     */
    private fun districtList(intent: Intent): Pair<DistrictListActivity, List<View>> {
        val created = Robolectric.buildActivity(DistrictListActivity::class.java, intent).create()
        answered(created.get())
        // The answer reaches the adapter through the main thread only
        assertEquals(0, created.get().adapter.itemCount)
        val list = created.start().postCreate(null).resume().visible().get()
        waitFor { list.recyclerView.childCount == 5 }
        return list to (0 until 5).map { list.recyclerView.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.ticked() = findViewById<ImageView>(R.id.district_list_check).visibility == View.VISIBLE

    /**
     * Idles 20 ms of fake time so pending layout runs first; only rows currently laid out are
     * returned, not the whole adapter.
     */
    private fun rows(rv: RecyclerView): List<View> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Selecting the tab and idling creates the search screen before the term is submitted, so
     * recycler_view is then the search list.
     */
    private fun search(main: MainActivity, term: String): RecyclerView {
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_search
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<SearchView>(R.id.searchView).setQuery(term, true)
        return main.findViewById(R.id.recycler_view)
    }

    @Test
    fun districtIsChosenFromTheListSavedForTheNextStartAndItsNewsPagesAndRefreshes() {
        val main = start()
        val request = districtRequest(main)!!
        val (list, choices) = districtList(request)
        assertEquals(listOf("National", "Auckland City", "Canterbury", "Wellington", "Waikato"), choices.map { it.text(R.id.district_list_name) })
        assertTrue(choices.none { it.ticked() })
        // Index 3 is Wellington in the order checked above. Its result is handed to main through
        // receiveResult, since the list was never launched by main's shadow.
        choices[3].performClick()
        assertTrue(list.isFinishing)
        shadowOf(main).receiveResult(request, shadowOf(list).resultCode, shadowOf(list).resultIntent)

        val rv = main.findViewById<RecyclerView>(R.id.recycler_view)
        // Here a page holds five items: scrolling to the end loads a second page for 10, and a
        // refresh goes back to one page of 5.
        waitFor { rv.adapter!!.itemCount == 5 }
        assertEquals("Wellington", main.supportActionBar!!.title)
        assertEquals("Road closure on State Highway 2 near Petone", rows(rv)[0].text(R.id.item_news_title))
        rv.scrollBy(0, 100000)
        waitFor { rv.adapter!!.itemCount == 10 }
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { rv.adapter!!.itemCount == 5 }

        val again = start()
        assertNull(districtRequest(again))
        assertEquals("Wellington", again.supportActionBar!!.title)
        waitFor { again.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 5 }
        again.findViewById<Button>(R.id.update_district_button).performClick()
        val (_, choicesAgain) = districtList(districtRequest(again)!!)
        assertEquals(listOf("Wellington"), choicesAgain.filter { it.ticked() }.map { it.text(R.id.district_list_name) })
    }

    @Test
    fun searchListsMatchesShowsTheNoMatchPlaceholderAndSendsNoEmptyTerm() {
        val main = start()
        val rv = search(main, "flooding")
        waitFor { rv.adapter!!.itemCount > 0 }
        assertEquals(listOf("Update: Christchurch flooding"), rows(rv).map { it.text(R.id.item_news_title) })
        // Submitting an empty term must send no request, so the previous single match stays.
        main.findViewById<SearchView>(R.id.searchView).setQuery("", true)
        assertEquals(1, rows(rv).size)
        main.findViewById<SearchView>(R.id.searchView).setQuery("zebra", true)
        val placeholder = main.findViewById<View>(R.id.placeholder_view)
        waitFor { placeholder.visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.search_no_match_result), placeholder.text(R.id.placeholder_message))
        assertEquals(View.GONE, rv.visibility)
    }

    @Test
    fun aRowOpensItsArticleWithoutThePageHeaderAndShareSendsItsLink() {
        val main = start()
        val rv = search(main, "Petone")
        waitFor { rv.adapter!!.itemCount == 1 }
        rows(rv)[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.navigation_news_detail, main.navController.currentDestination!!.id)
        val web = shadowOf(main.findViewById<WebView>(R.id.webView))
        // The article is loaded with a disable-nav query added. No script runs until the page
        // finishes, and onPageFinished then runs script that removes the page header.
        assertEquals("https://police.prilavia.nz/node/112?disable-nav", web.lastLoadedUrl)
        assertNull(web.lastEvaluatedJavascript)
        web.webViewClient.onPageFinished(main.findViewById(R.id.webView), web.lastLoadedUrl)
        assertTrue(web.lastEvaluatedJavascript.contains("header.remove()"))

        main.findViewById<Button>(R.id.share_article_button).performClick()
        // The chooser wraps an ACTION_SEND intent whose text is the article link without the
        // disable-nav query.
        val shared = started(main) { it.action == Intent.ACTION_CHOOSER }!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("https://police.prilavia.nz/node/112", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun emergencyBannerShowsTheAlertOpensItsPageAndHidesWhileAMorePageIsOpen() {
        val main = start()
        val banner = main.findViewById<View>(R.id.emergency_banner_view)
        waitFor { banner.visibility == View.VISIBLE }
        assertEquals("Flooding in Canterbury", banner.text(R.id.emergency_description_label))
        banner.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.navigation_web_detail, main.navController.currentDestination!!.id)
        assertEquals("https://police.prilavia.nz/major-alert/flooding", shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(View.GONE, banner.visibility)
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun pagingStopsAtTotalPagesNationalKeepsNationalNewsAndAnUnparseableAnswerKeepsTheList() {
        // Points the view model at a URL and page, runs retrieveNews and idles the main looper
        // until its callback runs, then returns the ids it now holds.
        fun BaseNewsViewModel.fetch(url: String, page: Int): List<Int> {
            val done = AtomicBoolean()
            apiUrl = url
            pageIndex = page
            retrieveNews { done.set(true) }
            waitFor { done.get() }
            return allNews.map { it.id }
        }
        val wellington = BaseNewsViewModel().apply { apiUrl = "/api/v1/news/district/5" }
        val shown = wellington.allNews
        wellington.retrieveNews { }
        answered(wellington)
        // The list that the fragment and its adapter show changes on the main thread only
        assertEquals(0, shown.size)
        waitFor { shown.size == 5 }
        // Pages 1 and 2 append to page 0 for 12 distinct ids in all. A URL whose answer cannot be
        // parsed leaves the list unchanged. Page 3, past the total number of pages, starts no
        // request.
        wellington.fetch("/api/v1/news/district/5", 1)
        val all = wellington.fetch("/api/v1/news/district/5", 2)
        assertEquals(12, all.toSet().size)
        assertEquals(all, wellington.fetch("/api/v1/nowhere", 1))
        wellington.pageIndex = 3
        wellington.retrieveNews { }
        assertEquals(0, client(wellington).dispatcher.runningCallsCount())

        // With filterOnNational set, only national items are kept: page 0 yields id 201, and page
        // 2 appends 202.
        val national = BaseNewsViewModel().apply { filterOnNational = true }
        assertEquals(listOf(201), national.fetch("/api/v1/news/all", 0))
        assertEquals(listOf(201, 202), national.fetch("/api/v1/news/all", 2))
    }
}
