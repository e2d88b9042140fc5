/*
 * Shows a news article in a web view built on BaseWebViewFragment, with the article address
 * derived from a news id in the arguments. While its view exists it shows MainActivity's share
 * button, wired to send the article address, and it hides the button again in onDestroyView. After
 * a page finishes, it strips the page's header element with script.
 */
package nz.prilavia.police.android.nzpolice.ui.common

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R

class NewsDetailFragment : BaseWebViewFragment() {

    var newsId = 0
    lateinit var newsUrl: String
    override var url: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments or no key, the id falls back to 0 and the address ends in /node/0.
        newsId = arguments?.getInt(this.getString(R.string.bundle_key_news_id)) ?: 0
        newsUrl = "https://police.prilavia.nz/node/$newsId"
        // For id 42, newsUrl ends in /node/42 and url ends in /node/42?disable-nav; only the
        // address without the query is shared.
        url = "$newsUrl?disable-nav"
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? MainActivity)?.let {
            it.findViewById<Button>(R.id.share_article_button).visibility = View.VISIBLE
            it.findViewById<Button>(R.id.share_article_button).setOnClickListener {
                shareNews()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (activity as? MainActivity)?.let {
            it.findViewById<Button>(R.id.share_article_button).visibility = View.GONE
        }
    }

    /**
     * Hook read by BaseWebViewFragment; here it removes the header once the page has loaded.
     */
    override var customOnPageFinishes: ((view: WebView, url: String) -> Unit)? = { view, url ->
        removeContentHeader(view, url)
    }
    private fun removeContentHeader(view: WebView, url: String) {
        // Removes only the first header element, does nothing if there is none, and ignores the
        // script result.
        view.evaluateJavascript("(function() { var header = document.querySelector('header'); if (header) header.remove(); })()", null)
    }

    private fun shareNews() {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, newsUrl)
            type = "text/plain"
        }
        // The chooser gets no title, so the system picks its default.
        startActivity(Intent.createChooser(sendIntent, null))
    }
}
