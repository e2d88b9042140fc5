/*
 * Shows a web page picked from the More menu, using BaseWebViewFragment for the page itself.
 * onCreate reads the URL and title from the navigation arguments into url and navTitle, and the
 * view callbacks hide the activity's banner while the page is on screen and show it again
 * afterwards.
 */
package nz.prilavia.police.android.nzpolice.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.ui.common.BaseWebViewFragment

class MoreWebViewFragment: BaseWebViewFragment() {
    lateinit var urlForContent: String
    override var url = ""
    override var navTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundleId = getString(R.string.bundle_key_more_menu_url_id)
        // A missing argument bundle or key gives an empty string, so url and navTitle are never
        // null.
        urlForContent = arguments?.getString(bundleId).orEmpty()
        url = urlForContent
        navTitle = arguments?.getString(getString(R.string.bundle_key_more_menu_nav_title)).orEmpty()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as? MainActivity)?.toggleBannerVisibility(false)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        (activity as? MainActivity)?.toggleBannerVisibility(true)
        super.onDestroyView()
    }
}
