/*
 * Tests the More tab of MainActivity under Robolectric. It covers an entry opening its web page in
 * the app, FAQ answers expanding with a working link, and the 105 and 111 buttons. shown reads the
 * primary navigation fragment again on every access, because navigation replaces it. tap idles the
 * main looper before and after the click, so the list has laid out its rows and the navigation
 * that the click posts has finished.
 */
package nz.prilavia.police.android.nzpolice.ui.more

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.ui.more.faq.FAQFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoreTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * This is a getter rather than a stored value, so each read sees the fragment currently on
     * screen.
     */
    private val shown get() = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    private fun tap(list: Int, text: String, textId: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        // Only rows already laid out are searched, matched by the text in textId; first throws if
        // none matches.
        main.findViewById<RecyclerView>(list).children.first { it.findViewById<TextView>(textId).text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openMore(entry: String) {
        // This only switches tabs; the first idle inside tap then lets the More list appear.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        tap(R.id.more_recyclerView, entry, R.id.list_item_menu_title)
    }

    @Test
    fun moreEntryOpensItsPageInTheApp() {
        openMore("Data Insights")
        val page = shown as MoreWebViewFragment
        // The in-app page loads the site URL with the hide-nav query appended.
        assertEquals("https://www.police.prilavia.nz/news/how-we-are-tracking?hide-nav", shadowOf(page.webView).lastLoadedUrl)
    }

    @Test
    fun faqAnswersExpandAndCollapseOnTapWithWorkingLinks() {
        openMore("FAQ")
        assertTrue(shown is FAQFragment)
        val question = "Can I text 111?"
        tap(R.id.faq_list_recycler_view, question, R.id.faq_question_textview)
        // The answer is looked up after the tap by finding the row again through its question
        // text.
        val answer = main.findViewById<RecyclerView>(R.id.faq_list_recycler_view).children
            .first { it.findViewById<TextView>(R.id.faq_question_textview).text == question }
            .findViewById<TextView>(R.id.faq_answer_textview)
        assertEquals(View.VISIBLE, answer.visibility)
        // The answer's URLSpan responds to taps only under LinkMovementMethod. The answer holds
        // exactly one link, and clicking it starts an activity for that URL.
        assertTrue(answer.movementMethod is LinkMovementMethod)
        val link = (answer.text as Spanned).getSpans(0, answer.text.length, URLSpan::class.java).single()
        link.onClick(answer)
        assertEquals(Uri.parse("https://www.victimsinfo.prilavia.nz/"), shadowOf(main).nextStartedActivity.data)

        // A second tap on the same question collapses it to GONE rather than INVISIBLE.
        tap(R.id.faq_list_recycler_view, question, R.id.faq_question_textview)
        assertEquals(View.GONE, answer.visibility)
    }

    @Test
    fun tenFiveOpensTheReportTabAndOneOneOneDials() {
        // The 105 button switches the bottom navigation to the report tab and loads the site root
        // without a trailing slash. The 111 button starts ACTION_DIAL instead of placing the call.
        main.findViewById<View>(R.id.ten_five_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.navigation_report, main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
        assertEquals("https://105.police.prilavia.nz", shadowOf((shown as MoreWebViewFragment).webView).lastLoadedUrl)

        main.findViewById<View>(R.id.one_one_one_button).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:111"), dial.data)
    }
}
