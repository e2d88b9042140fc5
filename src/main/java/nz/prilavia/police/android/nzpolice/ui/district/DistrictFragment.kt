/*
 * Shows news for one district that the user picks, and keeps that choice in the hosting activity's
 * private preferences. onCreate reads the saved link and name. onActivityCreated then either opens
 * DistrictListActivity, when either value is missing, or sets apiUrl and loads news. The picker's
 * answer comes back through onActivityResult, which logs the choice, saves it, updates the title
 * and refreshes the list. A "National" choice swaps the link for the all-news path and sets the
 * view model's national filter.
 */
package nz.prilavia.police.android.nzpolice.ui.district

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.managers.AnalyticsLogger
import nz.prilavia.police.android.nzpolice.ui.common.BaseNewsFragment

/**
 * News page for a single district. Keeps track of the selected district name, link and
 * filter state on top of BaseNewsFragment.
 */
class DistrictFragment : BaseNewsFragment() {

    /**
     * Null until a saved or picked district is known; for "National" it is replaced by the
     * all-news path after loading.
     */
    var selectedDistrictLink: String? = null
    var selectedDistrictName: String? = null
    /**
     * Keys in Activity.getPreferences, so the stored district belongs to the hosting activity's
     * own preferences file.
     */
    val SAVED_DISTRICT_LINKS = "nz.prilavia.police.android.nzpolice.PREFERENCE_KEY_DISTRICT_LINKS"
    val SAVED_DISTRICT_NAME = "nz.prilavia.police.android.nzpolice.PREFERENCE_KEY_DISTRICT_NAME"

    override var viewNewsDetailActionId: Int = R.id.district_to_news_detail_action
    override var placeholderAction: (() -> Unit)? = {selectDistrict()}
    /**
     * Stays empty until a district link is known; it must be set before loadNews or refreshNews
     * runs.
     */
    override var apiUrl: String = ""
    val baseURL = "https://police.prilavia.nz"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the fragment has no activity yet, both values read as null, and onActivityCreated
        // then opens the picker.
        selectedDistrictLink = getSavedDistrictLink()
        selectedDistrictName = getSavedDistrictName()
    }

    override fun placeholderTitle(): String = getString(R.string.district_placeholder_title)
    override fun placeholderIcon(): Int = R.drawable.ic_location_on_gray_24dp
    override fun placeholderMessage(): Int = R.string.district_placeholder_message

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        (activity as? AppCompatActivity)?.supportActionBar?.setIcon(null)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        updateTitle()

        // If the district information is saved then load it in view
        if (selectedDistrictLink == null || selectedDistrictName == null) {
            // A missing name or a missing link alone is enough to ask the user again.
            selectDistrict()
        } else {
            apiUrl = selectedDistrictLink!!
            // National is decided by the name, not the link, so the saved link is not used for it.
            viewModel.filterOnNational = selectedDistrictName == "National"
            // The national page loads all news instead of a single district's link.
            if (selectedDistrictName == "National") {
                selectedDistrictLink = "/api/v1/news/all"
                apiUrl = "/api/v1/news/all"
            }
            loadNews()
        }
        (activity as? MainActivity)?.let { activity ->
            activity.findViewById<Button>(R.id.update_district_button).visibility = View.VISIBLE
            // The button belongs to MainActivity's layout, so this fragment only shows it and
            // wires it while its view exists. onDestroyView hides it again.
            activity.findViewById<Button>(R.id.update_district_button).setOnClickListener {
                selectDistrict()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (activity as? MainActivity)?.let { activity ->
            activity.findViewById<Button>(R.id.update_district_button).visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code matches the one used by selectDistrict.
        if (requestCode == DistrictListActivity.SELECT_DISTRICT_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                val selectedDistrictName = data?.getStringExtra(DistrictListActivity.SAVED_DISTRICT_NAME_KEY)
                val selectedDistrictLink = data?.getStringExtra(DistrictListActivity.SAVED_DISTRICT_URI_KEY)
                if (selectedDistrictName != null && selectedDistrictLink != null) {
                    // This check must come before savedDistrict. Having no saved name marks a
                    // first choice and logs "did_choose_district"; otherwise it logs
                    // "did_change_region".
                    if (getSavedDistrictName() == null) {
                        AnalyticsLogger.log(
                            "did_choose_district", hashMapOf(
                                "district" to selectedDistrictName
                            )
                        )
                    } else {
                        AnalyticsLogger.log(
                            "did_change_region", hashMapOf(
                                "district" to selectedDistrictName
                            )
                        )
                    }
                    savedDistrict(selectedDistrictLink, selectedDistrictName)
                    this.selectedDistrictName = selectedDistrictName
                    updateTitle()
                    this.selectedDistrictLink = selectedDistrictLink
                    this.apiUrl = selectedDistrictLink
                    // Set before refreshNews, in the same way as loadNews sets it before
                    // retrieveNews.
                    isReadyToRetrieveNews = true
                    viewModel.filterOnNational = selectedDistrictName == "National"
                    // Example: a "National" pick with any link ends with apiUrl set to
                    // /api/v1/news/all. The preferences still hold the link the picker returned.
                    if (selectedDistrictName == "National") {
                        this.selectedDistrictLink = "/api/v1/news/all"
                        this.apiUrl = "/api/v1/news/all"
                    }
                    refreshNews()
                } else {
                    // A RESULT_OK without both extras shows the placeholder, whose action opens
                    // the picker again.
                    placeHolderView.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun selectDistrict() {
        activity?.let {
            val intent = Intent(it, DistrictListActivity::class.java)
            // Sends the current name, which may be null, under the picker's name key.
            intent.putExtra(DistrictListActivity.SAVED_DISTRICT_NAME_KEY, selectedDistrictName)
            // The result arrives in onActivityResult under the same request code.
            startActivityForResult(intent, DistrictListActivity.SELECT_DISTRICT_ACTIVITY)
        }
    }

    private fun loadNews() {
        isReadyToRetrieveNews = true
        retrieveNews()
    }

    private fun updateTitle() {
        (activity as? AppCompatActivity)?.supportActionBar?.title = selectedDistrictName
                ?: getString(R.string.district_page_default_title)
    }

    private fun getSavedDistrictLink(): String? {
        return activity?.getPreferences(Context.MODE_PRIVATE)?.getString(SAVED_DISTRICT_LINKS, null)
    }

    private fun getSavedDistrictName(): String? {
        return activity?.getPreferences(Context.MODE_PRIVATE)?.getString(SAVED_DISTRICT_NAME, null)
    }

    private fun savedDistrict(link: String, name: String) {
        activity?.getPreferences(Context.MODE_PRIVATE)?.edit()?.run {
            putString(SAVED_DISTRICT_LINKS, link)
            putString(SAVED_DISTRICT_NAME, name)
            // commit writes synchronously, so the next getSavedDistrictName call sees the new
            // values.
            commit()
        }
    }

}
