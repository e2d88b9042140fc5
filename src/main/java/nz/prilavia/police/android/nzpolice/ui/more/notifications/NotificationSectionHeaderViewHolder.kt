/*
 * Fills a section header row from a Notification by copying its type's title and description into
 * the two header labels. The holder keeps no state between binds, so each call fully rewrites both
 * labels.
 */
package nz.prilavia.police.android.nzpolice.ui.more.notifications

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.Notification

class NotificationSectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun onBind(notificationHeader: Notification) {

        itemView.findViewById<TextView>(R.id.header_title_label).text = notificationHeader.type.title
        itemView.findViewById<TextView>(R.id.header_description_label).text = notificationHeader.type.description

    }
}
