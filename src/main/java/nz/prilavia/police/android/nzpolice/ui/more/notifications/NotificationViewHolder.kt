/*
 * Binds one selectable notification row: the type's title fills the name label, and the check
 * image shows only when isSelected is true. Otherwise it is set to GONE, so it takes no layout
 * space.
 */
package nz.prilavia.police.android.nzpolice.ui.more.notifications

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.Notification

class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun onBind(notification: Notification) {
        itemView.findViewById<TextView>(R.id.district_list_name).text = notification.type.title
        itemView.findViewById<ImageView>(R.id.district_list_check).visibility = if (notification.isSelected) View.VISIBLE else View.GONE

    }
}
