/*
 * Runs a news search screen on top of BaseNewsFragment. A submitted query is stored in searchTerm.
 * The term is then URL-encoded onto the search endpoint path to form apiUrl, and a refresh is
 * requested. The term is saved to and restored from the instance-state bundle under SEARCH_TERM.
 * onCreate restores it before onActivityCreated reads it, so after recreation the search box is
 * refilled and the search runs again. With no term, the placeholder is shown and retrieval is
 * flagged as not ready.
 */
package nz.prilavia.police.android.nzpolice.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.managers.AnalyticsLogger
import nz.prilavia.police.android.nzpolice.ui.common.BaseNewsFragment
import java.net.URLEncoder

class SearchFragment : BaseNewsFragment() {

    /**
     * When run, this clears the placeholder title and icon and shows the no-match message in place
     * of the search prompt.
     */
    override var emptyNewsAction: (() -> Unit)? = { updateUIForNews() }

    var searchTerm: String? = null

    override var showSearchView = true

    /**
     * Starts empty and is only filled in by searchNews, just before refreshNews is called.
     */
    override var apiUrl = ""

    override var viewNewsDetailActionId = R.id.search_to_news_detail_action

    val searchNewsBaseAPI = "api/v1/news/search?term="

    override fun placeholderTitle(): String = getString(R.string.search_placeholder_title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bundle is null on first creation, so searchTerm stays null and onActivityCreated
        // falls through to showing the placeholder.
        savedInstanceState?.apply {
            searchTerm = getString(SEARCH_TERM)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.title_search)
        (activity as? AppCompatActivity)?.supportActionBar?.setIcon(null)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // setQuery is passed submit=false so the listener below does not fire; searchNews is
        // called directly instead, which avoids a second search for the restored term.
        searchTerm?.let {
            isReadyToRetrieveNews = true
            searchView.setQuery(it, false)
            searchNews()
        } ?: kotlin.run {
            isReadyToRetrieveNews = false
            placeHolderView.visibility = View.VISIBLE
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // A null or empty query returns false, so no search starts and SearchView keeps
                // its default handling; true marks the submit as handled.
                return query?.let {
                    if (it.isNotEmpty()) {
                        AnalyticsLogger.log(
                            "searched_for_news",
                            hashMapOf(
                                "search_term" to it
                            )
                        )
                        searchTerm = it
                        searchNews()
                        // Dropping focus from the box after submitting lets the keyboard close
                        // while results load.
                        searchView.clearFocus()
                        return true
                    } else {
                        return false
                    }
                } ?: run {
                    return false
                }
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Typing does nothing here, so searches start only on submit.
                return true
            }
        })
    }

    override fun placeholderIcon(): Int {
        return R.drawable.ic_serch_news_placeholder
    }

    override fun placeholderMessage(): Int {
        return R.string.search_placeholder_message
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            // A null term is stored as null, which onCreate reads back as no search.
            putString(SEARCH_TERM, searchTerm)
        }
        super.onSaveInstanceState(outState)
    }

    private fun searchNews() {
        // This is a no-op while no term has been set.
        searchTerm?.let {
            placeHolderView.visibility = View.GONE
            // The term is URL encoded; a term like "car theft" yields
            // "api/v1/news/search?term=car+theft".
            apiUrl = searchNewsBaseAPI + URLEncoder.encode(it, "UTF-8")
            isReadyToRetrieveNews = true
            refreshNews()
        }
    }

    private fun updateUIForNews() {
        // updateIcon(null) clears the image through setImageIcon(null) rather than loading a
        // resource.
        placeHolderView.updateTitle(null)
        placeHolderView.updateMesage(getString(R.string.search_no_match_result))
        placeHolderView.updateIcon(null)
    }

    companion object {
        const val SEARCH_TERM = "SEARCH_TERM"
    }
}
