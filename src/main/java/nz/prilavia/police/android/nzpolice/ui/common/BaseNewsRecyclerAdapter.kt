/*
 * Shows news items in a RecyclerView, inflating each row from list_item_news and filling it
 * through NewsViewHolder with the showDistrict flag. Tapping a row passes that item's id to
 * clickListener, and updateNews swaps in a whole new list and redraws every row.
 */
package nz.prilavia.police.android.nzpolice.ui.common

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.News

class BaseNewsRecyclerAdapter(val showDistrict: Boolean, val context: Context, private val clickListener: (Int) -> Unit):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var allNews = ArrayList<News>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_news, parent, false)

        return NewsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return allNews.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A position past the end of allNews binds nothing and leaves the row's old contents in
        // place.
        if (position < allNews.size) {
            val news = allNews[position]
            if (holder is NewsViewHolder) {
                holder.onBind(news, showDistrict, context)
                // The listener is set again on every bind because recycled views keep their old
                // one; it captures this row's item, so the id sent is current.
                holder.itemView.setOnClickListener {
                    clickListener(news.id)
                }
            }
        }
    }

    /**
     * The caller's list reference is kept as it is, so later changes the caller makes to it show
     * up at the next notify.
     */
    fun updateNews(updateNews: ArrayList<News>) {
        allNews = updateNews
        notifyDataSetChanged()
    }
}
