/*
 * Shows a paged news list that subclasses customise with an API address, a detail navigation
 * action and placeholder content. The fragment wires a RecyclerView, search box, progress bar,
 * placeholder and pull-to-refresh around a BaseNewsViewModel. Each list the view model emits
 * replaces the local copy, feeds the adapter and switches between list and placeholder. Scroll
 * callbacks raise the view model's page index to fetch more. The local isLoading flag is cleared
 * by the completion callback or the view model's loading signal, and keeps this fragment to one
 * request at a time. The view model is assigned in onActivityCreated, so calling retrieveNews or
 * refreshNews earlier throws on the uninitialized lateinit property.
 */
package nz.prilavia.police.android.nzpolice.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.News
import nz.prilavia.police.android.nzpolice.managers.AnalyticsLogger
import nz.prilavia.police.android.nzpolice.ui.view.PlaceholderView

abstract class BaseNewsFragment : Fragment() {
    abstract var apiUrl: String
    abstract var viewNewsDetailActionId: Int

    /**
     * Read only when the adapter is built in onCreate, so it must be set before onCreate runs to
     * take effect.
     */
    var showDistrict = false
    /**
     * Read in onCreateView to decide whether the search box is shown or removed from layout.
     */
    open var showSearchView = false
    /**
     * Called by updateUI every time an emitted list is empty, not just the first time.
     */
    open var emptyNewsAction: (() -> Unit)? = null

    lateinit var recyclerView: RecyclerView
    lateinit var viewModel: BaseNewsViewModel
    lateinit var adapter: BaseNewsRecyclerAdapter
    lateinit var progressBar: ProgressBar
    lateinit var placeHolderView: PlaceholderView
    lateinit var searchView: SearchView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Gates both the first fetch in onActivityCreated and pull-to-refresh; while false, a refresh
     * gesture ends its spinner at once.
     */
    var isReadyToRetrieveNews = false

    private var isLoading = false
    /**
     * Mirror of the last list emitted by the view model; the scroll thresholds and updateUI read
     * its size.
     */
    private var allNews = arrayListOf<News>()

    abstract fun placeholderIcon(): Int
    open fun placeholderTitle(): String? = null
    abstract fun placeholderMessage(): Int
    open var placeholderAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // context!! throws if the fragment has no context. Each tap logs the article id under the
        // "url" key, then navigates.
        adapter = BaseNewsRecyclerAdapter(showDistrict, context!!) { articleId ->
            AnalyticsLogger.log("tapped_article", hashMapOf("url" to articleId))
            goToNewsDetail(articleId)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_recycler_view_with_placeholder, container, false)

        progressBar = view.findViewById(R.id.recycler_view_framgnet_progressBar)
        searchView = view.findViewById(R.id.searchView)

        searchView.setOnClickListener {
            searchView.isIconified = false
        }

        searchView.visibility = if (showSearchView) View.VISIBLE else View.GONE
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.clipToPadding = false
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        // Loads the next page when the list is short or scrolled near its end
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val layoutManager = recyclerView.layoutManager

                (layoutManager as? LinearLayoutManager)?.let {
                    // When the list holds 1 to 3 items, any scroll state change asks for the next
                    // page, so short lists that barely scroll can still page.
                    if (!isLoading && !allNews.isEmpty() && allNews.size <= 3) {
                        loadMoreNews()
                        isLoading = true
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager

                (layoutManager as? LinearLayoutManager)?.let {
                    if (!isLoading) {

                        if (!allNews.isEmpty() && allNews.size < 3) {
                            loadMoreNews()
                            isLoading = true
                        } else if (it.findLastCompletelyVisibleItemPosition() >= allNews.size - 3) {
                            loadMoreNews()
                            isLoading = true
                        }
                    }
                }
            }
        })

        placeHolderView = view.findViewById(R.id.placeholder_view)

        placeHolderView.display(placeholderIcon(), placeholderTitle(), placeholderMessage(), placeholderAction)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setOnRefreshListener {
            if (isReadyToRetrieveNews) {
                context?.let {ctx ->
                    swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(ctx, R.color.colorBlue),
                        ContextCompat.getColor(ctx, R.color.colorLightBlue),
                        ContextCompat.getColor(ctx, R.color.colorPoliceRed))}

                this.refreshNews()
            }
            else swipeRefreshLayout.isRefreshing = false
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment, so pageIndex and the accumulated list live as long as the
        // fragment's view model does.
        viewModel = ViewModelProviders.of(this).get(BaseNewsViewModel::class.java)
        viewModel.apiUrl = apiUrl
        viewModel.newsLiveData.observe(viewLifecycleOwner, Observer<ArrayList<News>> {
            it?.let {
                allNews = it
                adapter.updateNews(it)

                updateUI()
            }
        })

        viewModel.isLoading.observe(viewLifecycleOwner, Observer {

            it?.let {
                progressBar.visibility = if (it) View.VISIBLE else View.GONE

                // Only a false value clears the flag and ends the refresh spinner; true just shows
                // the progress bar.
                if (!it) {
                    this.isLoading = it
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        })

        if (isReadyToRetrieveNews) {
            isLoading = true
            viewModel.retrieveNews(onComplete = { isLoading = false })
        } else {
            progressBar.visibility = View.GONE
        }
    }

    fun retrieveNews() {
        if (!isLoading) {
            isLoading = true
            viewModel.apiUrl = apiUrl
            viewModel.retrieveNews( onComplete = { isLoading = false })
        }
    }

    private fun loadMoreNews() {
        if (!isLoading) {
            isLoading = true
            // The page index moves forward before the request, e.g. from 0 to 1, so the view model
            // fetches the following page.
            viewModel.pageIndex++
            viewModel.retrieveNews(onComplete = { isLoading = false })
        }
    }

    fun refreshNews() {
        // Skipped while a request is running; the spinner then stops when the view model reports
        // loading finished.
        if (!isLoading) {
            viewModel.allNews.clear()
            recyclerView.recycledViewPool.clear()
            adapter.notifyDataSetChanged()
            // Resetting to page 0 after clearing the view model's list makes the fetch start the
            // list over from the first page.
            viewModel.pageIndex = 0
            retrieveNews()
        }
    }

    private fun updateUI() {
        placeHolderView.visibility = if (allNews.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.visibility = if (allNews.isEmpty()) View.GONE else View.VISIBLE

        emptyNewsAction?.let { if (allNews.isEmpty()) it.invoke() }
    }

    private fun goToNewsDetail(articleId: Int) {
        // An id of 0 opens nothing; navigation is also skipped when the host activity is not
        // MainActivity.
        if (articleId != 0) {
            val navController = (activity as? MainActivity)?.navController
            val args = bundleOf(getString(R.string.bundle_key_news_id) to articleId)

            navController?.navigate(viewNewsDetailActionId, args)
        }
    }
}
