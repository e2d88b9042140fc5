/*
 * Shows the menu entries in a RecyclerView: each row inflates list_item_menu, is filled through
 * MoreMenuViewHolder.onBind with the entry's title and message, and hands its MenuItem back to the
 * owner's clickListener when tapped.
 */
package nz.prilavia.police.android.nzpolice.ui.more

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.MenuItem

class MoreAdapter(val items: ArrayList<MenuItem>, val clickListener: (MenuItem) -> Unit) : RecyclerView.Adapter<MoreMenuViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreMenuViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_menu, parent, false)
        return MoreMenuViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MoreMenuViewHolder, position: Int) {
        val menu = items[position]
        holder.onBind(menu.title, menu.message)

        // The listener is set again on every bind, so a recycled row always reports the entry now
        // at its position, not the one it showed before.
        holder.itemView.setOnClickListener {
            clickListener.invoke(menu)
        }
    }
}
