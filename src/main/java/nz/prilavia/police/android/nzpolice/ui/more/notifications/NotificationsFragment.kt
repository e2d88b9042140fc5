/*
 * Shows a fixed list of notification topics the user can subscribe to and keeps the choice across
 * launches. onCreate builds the adapter, loads the saved topic ids from shared preferences, and
 * then builds the list, so each row's starting state comes from those ids. Tapping a row reaches
 * didSelectNotification, which flips that row, subscribes or unsubscribes its topic, logs the
 * change and writes the whole id list back. The view callbacks only attach the layout manager,
 * dividers and the already-filled adapter.
 */
package nz.prilavia.police.android.nzpolice.ui.more.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.Notification
import nz.prilavia.police.android.nzpolice.data.NotificationType
import nz.prilavia.police.android.nzpolice.helper.SharedPreference
import nz.prilavia.police.android.nzpolice.managers.AnalyticsLogger
import nz.prilavia.police.android.nzpolice.services.NotificationSubscriptionServices
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class NotificationsFragment : Fragment() {
    /**
     * Created in onCreate, which runs before onCreateView, so onViewCreated can attach it without
     * a check.
     */
    lateinit var adapter: NotificationsListAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * Preference key under which the subscribed topic ids are stored as a string set.
     */
    val SAVED_NOTIFICATION_IDS = "nz.prilavia.police.android.nzpolice.SAVED_NOTIFICATION_IDS"
    /**
     * Rows in display order, header rows included; the same list is handed to the adapter.
     */
    val notifications = ArrayList<Notification>()
    /**
     * Ids of subscribed topics. Membership here decides both a row's starting check mark and
     * whether a tap subscribes or unsubscribes.
     */
    var selectedNotificationIDs = ArrayList<String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = NotificationsListAdapter { notification -> didSelectNotification(notification) }
        // Must run before getAllNotificationTypes, which reads this list to set each row's
        // isSelected.
        selectedNotificationIDs = getSavedNotificationIDs()
        getAllNotificationTypes()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notifications_recycler_view, container, false)

        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.title_notifications)
        // Needed so this fragment receives onOptionsItemSelected for the up arrow enabled below.
        setHasOptionsMenu(true)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView = view.findViewById(R.id.notifications_list_recycler_view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets rows draw into the list's padding area while scrolling instead of being clipped at
        // it.
        recyclerView.setClipToPadding(false)

        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        // Divider direction follows the layout manager, which is vertical by default here.
        val mDividerItemDecoration = DividerItemDecoration(context,
                layoutManager.orientation)
        recyclerView.addItemDecoration(mDividerItemDecoration)


        recyclerView.adapter = adapter

    }


    /**
     * Header rows (News, Alerts, Featured, MajorAlertsHeader) are always created with false and
     * never consult the saved ids. Every other row checks its type's id, so if the saved set holds
     * the NationalNews id, that row starts checked. The list is not cleared first, so a second
     * call would append a duplicate set of rows.
     */
    private fun getAllNotificationTypes() {
        notifications.add(Notification(NotificationType.News, false))
        notifications.add(Notification(NotificationType.NationalNews, selectedNotificationIDs.contains(NotificationType.NationalNews.notificationId())))
        notifications.add(Notification(NotificationType.AucklandCityNews, selectedNotificationIDs.contains(NotificationType.AucklandCityNews.notificationId())))
        notifications.add(Notification(NotificationType.BayOfPlentyNews, selectedNotificationIDs.contains(NotificationType.BayOfPlentyNews.notificationId())))
        notifications.add(Notification(NotificationType.CanterburyNews, selectedNotificationIDs.contains(NotificationType.CanterburyNews.notificationId())))
        notifications.add(Notification(NotificationType.CentralNews, selectedNotificationIDs.contains(NotificationType.CentralNews.notificationId())))
        notifications.add(Notification(NotificationType.CountiesManukauNews, selectedNotificationIDs.contains(NotificationType.CountiesManukauNews.notificationId())))
        notifications.add(Notification(NotificationType.EasternNews, selectedNotificationIDs.contains(NotificationType.EasternNews.notificationId())))
        notifications.add(Notification(NotificationType.NorthlandNews, selectedNotificationIDs.contains(NotificationType.NorthlandNews.notificationId())))
        notifications.add(Notification(NotificationType.SouthernNews, selectedNotificationIDs.contains(NotificationType.SouthernNews.notificationId())))
        notifications.add(Notification(NotificationType.TasmanNews, selectedNotificationIDs.contains(NotificationType.TasmanNews.notificationId())))
        notifications.add(Notification(NotificationType.WaikatoNews, selectedNotificationIDs.contains(NotificationType.WaikatoNews.notificationId())))
        notifications.add(Notification(NotificationType.WaitematāNews, selectedNotificationIDs.contains(NotificationType.WaitematāNews.notificationId())))
        notifications.add(Notification(NotificationType.WellingtonNews, selectedNotificationIDs.contains(NotificationType.WellingtonNews.notificationId())))

        notifications.add(Notification(NotificationType.Alerts, false))
        notifications.add(Notification(NotificationType.NationalAlerts, selectedNotificationIDs.contains(NotificationType.NationalAlerts.notificationId())))
        notifications.add(Notification(NotificationType.AucklandCityAlerts, selectedNotificationIDs.contains(NotificationType.AucklandCityAlerts.notificationId())))
        notifications.add(Notification(NotificationType.BayOfPlentyAlerts, selectedNotificationIDs.contains(NotificationType.BayOfPlentyAlerts.notificationId())))
        notifications.add(Notification(NotificationType.CanterburyAlerts, selectedNotificationIDs.contains(NotificationType.CanterburyAlerts.notificationId())))
        notifications.add(Notification(NotificationType.CentralAlerts, selectedNotificationIDs.contains(NotificationType.CentralAlerts.notificationId())))
        notifications.add(Notification(NotificationType.CountiesManukauAlerts, selectedNotificationIDs.contains(NotificationType.CountiesManukauAlerts.notificationId())))
        notifications.add(Notification(NotificationType.EasternAlerts, selectedNotificationIDs.contains(NotificationType.EasternAlerts.notificationId())))
        notifications.add(Notification(NotificationType.NorthlandAlerts, selectedNotificationIDs.contains(NotificationType.NorthlandAlerts.notificationId())))
        notifications.add(Notification(NotificationType.SouthernAlerts, selectedNotificationIDs.contains(NotificationType.SouthernAlerts.notificationId())))
        notifications.add(Notification(NotificationType.TasmanAlerts, selectedNotificationIDs.contains(NotificationType.TasmanAlerts.notificationId())))
        notifications.add(Notification(NotificationType.WaikatoAlerts, selectedNotificationIDs.contains(NotificationType.WaikatoAlerts.notificationId())))
        notifications.add(Notification(NotificationType.WaitematāAlerts, selectedNotificationIDs.contains(NotificationType.WaitematāAlerts.notificationId())))
        notifications.add(Notification(NotificationType.WellingtonAlerts, selectedNotificationIDs.contains(NotificationType.WellingtonAlerts.notificationId())))

        notifications.add(Notification(NotificationType.Featured, false))
        notifications.add(Notification(NotificationType.TheCommissioner, selectedNotificationIDs.contains(NotificationType.TheCommissioner.notificationId())))
        notifications.add(Notification(NotificationType.TenOne, selectedNotificationIDs.contains(NotificationType.TenOne.notificationId())))

        notifications.add(Notification(NotificationType.MajorAlertsHeader, false))
        notifications.add(Notification(NotificationType.MajorAlerts, selectedNotificationIDs.contains(NotificationType.MajorAlerts.notificationId())))


        adapter.setAllNotifications(notifications)
        // Hops to a background thread and straight back to the main thread, so the refresh is
        // posted to run after onCreate returns rather than inside it.
        doAsync{
            uiThread {
                adapter.notifyDataSetChanged()
            }
        }

    }

    /**
     * Toggles one topic. If the row's id is already in selectedNotificationIDs, it is removed, the
     * row is unchecked and the topic unsubscribed. Otherwise it is added, checked and subscribed.
     * Tapping the same row twice therefore returns to the starting state, with two analytics
     * events logged. The row object is changed in place, and this method does not call the adapter
     * itself.
     */
    private fun didSelectNotification(notification: Notification){
        if (selectedNotificationIDs.contains(notification.type.notificationId())) {
            selectedNotificationIDs.remove(notification.type.notificationId())
            notification.isSelected = false
            NotificationSubscriptionServices.unsubscribeFromTopic(notification.type.notificationId())
            AnalyticsLogger.log("unsubscribed_to_notification", hashMapOf("notification" to notification.type.notificationId()))
        } else {
            notification.isSelected = true
            selectedNotificationIDs.add(notification.type.notificationId())
            NotificationSubscriptionServices.subscribeToTopic(notification.type.notificationId())
            AnalyticsLogger.log("subscribed_to_notification", hashMapOf("notification" to notification.type.notificationId()))
        }

        // The full list is written after every tap, so the stored set matches the in-memory state
        // after each toggle.
        savedNotificationIDs(selectedNotificationIDs)
    }

    /**
     * Copies the stored string set into a new list; order does not matter because callers only use
     * contains. When the fragment has no context, it returns an empty list, so every row starts
     * unchecked.
     */
    private fun getSavedNotificationIDs() : ArrayList<String>{
        val items = ArrayList<String>()
        context?.applicationContext?.let {
            val selectedSet = SharedPreference(it).getValueStringSet(SAVED_NOTIFICATION_IDS)
            items.addAll(selectedSet)
            // Returns from getSavedNotificationIDs itself, not just from the let block.
            return items
        }
        return arrayListOf()
    }

    /**
     * Going through a set drops any duplicate ids before saving. If the fragment is detached and
     * has no context, nothing is written and the change lives only in memory.
     */
    private fun savedNotificationIDs(selectedNotificationIDs : ArrayList<String>) {
        val set = mutableSetOf<String>()
        set.addAll(selectedNotificationIDs)
        context?.applicationContext?.let {
            SharedPreference(it).save(SAVED_NOTIFICATION_IDS, set)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The up arrow asks MainActivity's nav controller to go back one destination. The
            // result is ignored, and super is still called for every item.
            android.R.id.home -> (activity as? MainActivity)?.navController?.navigateUp()
        }

        return super.onOptionsItemSelected(item)
    }

}
