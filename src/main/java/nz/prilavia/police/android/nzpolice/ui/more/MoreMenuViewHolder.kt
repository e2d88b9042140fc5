/*
 * Fills one menu row: it always sets the title, shows the description only when a message is
 * given, and shows the chevron image unless showAccessoryIcon is false.
 */
package nz.prilavia.police.android.nzpolice.ui.more

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.R

class MoreMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun onBind(title: String, message: String?, showAccessoryIcon: Boolean = true) {
        itemView.findViewById<TextView>(R.id.list_item_menu_title)
            .text = title

        // Text is set only for a non-null message; a recycled row may keep an earlier description,
        // but the next step hides that row whenever message is null.
        message?.let {
            itemView.findViewById<TextView>(R.id.list_item_menu_description)
                .text = it
        }

        itemView.findViewById<TextView>(R.id.list_item_menu_description).visibility =
            if (message != null) View.VISIBLE else View.GONE

        // MoreAdapter never passes this flag, so the chevron is always visible on the More screen.
        itemView.findViewById<ImageView>(R.id.list_item_chevron_image).visibility = if (showAccessoryIcon) View.VISIBLE else View.GONE
    }
}
