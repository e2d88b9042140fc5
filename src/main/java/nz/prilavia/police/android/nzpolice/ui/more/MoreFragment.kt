/*
 * Builds the "More" screen: onCreate fills a fixed list of MenuItem entries and wraps it in a
 * MoreAdapter, and onCreateView sets up the action bar and attaches that adapter to the
 * RecyclerView. A tapped entry comes back through selectMenu, which matches its position against
 * the MenuItemType itemOrder values, logs a "tapped_more_option" analytics event named after the
 * matched type, then navigates. Notifications and FAQ go to their own destinations, and every
 * other type opens MoreWebViewFragment with a URL passed in a bundle.
 */
package nz.prilavia.police.android.nzpolice.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.MenuItem
import nz.prilavia.police.android.nzpolice.managers.AnalyticsLogger

class MoreFragment : Fragment() {
    /**
     * Filled once per fragment instance and shared by reference with the adapter, so the adapter
     * sees exactly these entries.
     */
    val menus = arrayListOf<MenuItem>()
    lateinit var adapter: MoreAdapter

    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list and adapter are built here rather than in onCreateView, so when the view is
        // recreated the same adapter is reattached and no entries are added twice.
        getAllMenuItem()

        adapter = MoreAdapter(menus) { selectMenu(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The action bar is changed only when the host is an AppCompatActivity; any other host
        // leaves its title, icon and up button as they were.
        val view = inflater.inflate(R.layout.fragment_more, container, false)
        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.title_more)
        (activity as? AppCompatActivity)?.supportActionBar?.setIcon(null)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        recyclerView = view.findViewById(R.id.more_recyclerView)
        // With clipping off, rows can scroll through the RecyclerView's padding instead of being
        // cut off at its edge.
        recyclerView.clipToPadding = false
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        return view
    }

    // itemOrder identifies the menu entry, not its position in the list
    enum class MenuItemType(val itemOrder: Int)  {
        FAQ(0),
        Notifications(1),
        MissingPersons(2),
        StolenVehicles(3),
        Careers(4),
        PayInfringement(5),
        PoliceCommunicator(6),
        Privacy(7),
        TermsAndConditions(8),
        Contacts(9),
        Stats(10)
    }

    /**
     * The order of the add calls is the on-screen order, not the itemOrder values: Notifications
     * (1) is shown first, FAQ (0) second and Stats (10) third. Entries built with only a title
     * have their description row hidden by the view holder.
     */
    private fun getAllMenuItem() {
        menus.add(
            MenuItem(
                MenuItemType.Notifications.itemOrder,
                getString(R.string.notifications_title)
            )
        )
        menus.add(
            MenuItem(
                MenuItemType.FAQ.itemOrder,
                getString(R.string.faq_title),
                getString(R.string.faq_description)
            )
        )
        menus.add(MenuItem(MenuItemType.Stats.itemOrder, "Data Insights", "A user-friendly overview of key Police data"))
        menus.add(
            MenuItem(
                MenuItemType.Contacts.itemOrder,
                getString(R.string.contacts_title),
                getString(R.string.contacts_description)
            )
        )
        menus.add(
            MenuItem(
                MenuItemType.PayInfringement.itemOrder,
                getString(R.string.pay_infringement_title)
            )
        )
        menus.add(
            MenuItem(
                MenuItemType.StolenVehicles.itemOrder,
                getString(R.string.stolen_vehicles_title),
                getString(R.string.stolen_vehicles_description)
            )
        )

        menus.add(
                MenuItem(
                        MenuItemType.Careers.itemOrder,
                        getString(R.string.careers_title),
                        getString(R.string.careers_description)
                )
        )
        menus.add(
                MenuItem(
                        MenuItemType.PoliceCommunicator.itemOrder,
                        getString(R.string.police_communicator_title),
                        getString(R.string.police_communicator_description)
                )
        )
        menus.add(MenuItem(MenuItemType.Privacy.itemOrder, getString(R.string.privacy_title)))
        menus.add(
            MenuItem(
                MenuItemType.TermsAndConditions.itemOrder,
                getString(R.string.terms_and_conditions_title)
            )
        )
    }

    /**
     * Called by the adapter with the tapped entry; the analytics event is logged before navigation
     * is attempted, so it is recorded even when navigation does nothing.
     */
    private fun selectMenu(menuItem: MenuItem) {
        val position = menuItem.position
        // There is no else branch, so a position that matches no itemOrder neither logs nor
        // navigates. For example, position 7 matches Privacy, logs option "Privacy" and opens its
        // page.
        when (position) {
            MenuItemType.Notifications.itemOrder -> {
                AnalyticsLogger.log("tapped_more_option", hashMapOf("option" to MenuItemType.Notifications.name))
                viewNotifications()
            }
            MenuItemType.FAQ.itemOrder -> {
                AnalyticsLogger.log("tapped_more_option", hashMapOf("option" to MenuItemType.FAQ.name))
                viewFAQ()
            }
            MenuItemType.Stats.itemOrder -> {
                AnalyticsLogger.log("tapped_more_option", hashMapOf("option" to MenuItemType.Stats.name))
                // Every web destination passes a null title, which MoreWebViewFragment turns into
                // an empty navTitle.
                viewDetail(null, "https://www.police.prilavia.nz/news/how-we-are-tracking?hide-nav")
            }
            MenuItemType.MissingPersons.itemOrder -> {
                AnalyticsLogger.log("tapped_more_option", hashMapOf("option" to MenuItemType.MissingPersons.name))
                viewDetail(null, "https://www.police.prilavia.nz/missing-persons/missing-persons-list?items_per_page=24&edit-submit-missing-persons-1=Go&nondesktop")
            }
            MenuItemType.StolenVehicles.itemOrder -> {
                AnalyticsLogger.log("tapped_more_option", hashMapOf("option" to MenuItemType.StolenVehicles.name))
                viewDetail(null, "https://www.police.prilavia.nz/stolenwanted/stolen-vehicles?nondesktop")
            }
            MenuItemType.Careers.itemOrder -> {
                AnalyticsLogger.log("tapped_more_option", hashMapOf("option" to MenuItemType.Careers.name))
                viewDetail(null, "https://www.newcops.co.nz/")
            }
            MenuItemType.PayInfringement.itemOrder -> {
                AnalyticsLogger.log("tapped_more_option", hashMapOf("option" to MenuItemType.PayInfringement.name))
                viewDetail(null, "https://www.police.prilavia.nz/about-us/infringement-services/payments/pay-infringement-fee-or-ticket?nondesktop")
            }
            MenuItemType.PoliceCommunicator.itemOrder -> {
                AnalyticsLogger.log("tapped_more_option", hashMapOf("option" to MenuItemType.PoliceCommunicator.name))
                viewDetail(null, "https://www.police.prilavia.nz/careers/non-sworn-careers/role-information")
            }
            MenuItemType.Privacy.itemOrder -> {
                AnalyticsLogger.log("tapped_more_option", hashMapOf("option" to MenuItemType.Privacy.name))
                viewDetail(null, "https://www.police.prilavia.nz/about-site/privacy")
            }
            MenuItemType.TermsAndConditions.itemOrder -> {
                AnalyticsLogger.log("tapped_more_option", hashMapOf("option" to MenuItemType.TermsAndConditions.name))
                viewDetail(null, "https://www.police.prilavia.nz/about-site")
            }
            MenuItemType.Contacts.itemOrder -> {
                AnalyticsLogger.log("tapped_more_option", hashMapOf("option" to MenuItemType.Contacts.name))
                viewDetail(null, "https://www.police.prilavia.nz/contact-us/local-contacts?nondesktop")
            }
        }
    }

    /**
     * Navigation happens only when the host is MainActivity and its navController is non-null;
     * otherwise the tap has no visible effect.
     */
    private fun viewNotifications() {
        (activity as? MainActivity)?.navController?.let {
            it.navigate(R.id.more_to_view_notification_detail,null)
        }
    }

    private fun viewFAQ() {
        (activity as? MainActivity)?.navController?.let {
            it.navigate(R.id.more_to_view_faq_detail,null)
        }
    }

    /**
     * Puts the title and URL under keys read from string resources; MoreWebViewFragment reads the
     * same two resource keys, so both sides must keep using them.
     */
    private fun viewDetail(title: String?, url: String) {
        val controller = (activity as? MainActivity)?.navController
        val bundle = bundleOf(getString(R.string.bundle_key_more_menu_nav_title) to title, getString(R.string.bundle_key_more_menu_url_id) to url)
        controller?.let {
            it.navigate(R.id.more_to_view_more_detail, bundle)
        }
    }
}
