/*
 * Feeds a RecyclerView from a list of Notification entries and picks the header or topic layout
 * from each entry's isHeader flag. setAllNotifications swaps the list without notifying the
 * adapter, so the caller must refresh it afterwards. A tapped topic row hands its entry to
 * onSelect and then redraws its own position, so the row shows whatever onSelect changed.
 */
package nz.prilavia.police.android.nzpolice.ui.more.notifications

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.Notification

/**
 * Header rows show a section title and description; a tap on a topic row calls onSelect and
 * redraws that row.
 */
class NotificationsListAdapter(val onSelect: (Notification) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var notifications = ArrayList<Notification>()

    fun setAllNotifications(notifications: ArrayList<Notification>) {
        // The list is kept by reference, not copied, so later changes the caller makes to it
        // appear at the next bind.
        this.notifications = notifications
    }

    override fun getItemViewType(position: Int): Int {
        return if (notifications[position].type.isHeader) HEADER_ROW else TOPIC_ROW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == HEADER_ROW) {
            NotificationSectionHeaderViewHolder(inflater.inflate(R.layout.list_item_notification_header, parent, false))
        } else {
            // Topic rows reuse the district list item layout.
            NotificationViewHolder(inflater.inflate(R.layout.list_item_district, parent, false))
        }
    }

    override fun getItemCount() = notifications.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val notification = notifications[position]
        if (holder is NotificationSectionHeaderViewHolder) {
            holder.onBind(notification)
        } else if (holder is NotificationViewHolder) {
            holder.onBind(notification)
            // The listener is set again at each bind and captures that bind's entry.
            // adapterPosition is read when the row is tapped, so it names the row's current place
            // even if the row has moved since.
            holder.itemView.setOnClickListener {
                onSelect(notification)
                notifyItemChanged(holder.adapterPosition)
            }
        }
    }

    companion object {
        const val HEADER_ROW = 0
        const val TOPIC_ROW = 1
    }
}
