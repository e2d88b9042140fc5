/*
 * Binds one News item into a list row, choosing between a swipeable video pager, a large
 * thumbnail, a small thumbnail or no image, then filling the title, summary, optional district, a
 * date and reading-time line and the media icons. The pager, its adapter and the dots indicator
 * are created once per holder and reused on every bind, which swaps in the item's video list and
 * returns to the first page. The holder's context has to be a MainActivity, because the adapter is
 * built from its fragment manager and the cast throws otherwise.
 */
package nz.prilavia.police.android.nzpolice.ui.common

import android.content.Context
import android.os.Build
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import kotlinx.android.synthetic.main.item_news.view.*
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.data.News
import nz.prilavia.police.android.nzpolice.helper.DateFormat
import nz.prilavia.police.android.nzpolice.helper.DateHelper

class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Reused across rebinds; its id is reassigned on each bind that has videos.
     */
    private var videoPager: ViewPager =
        itemView.findViewById(R.id.video_view_pager)

    /**
     * Starts with an empty list; onBind fills it through the videos property.
     */
    private var pagerAdapter: VideoViewPagerAdapter =
        VideoViewPagerAdapter((itemView.context as? MainActivity)!!.supportFragmentManager, arrayListOf())

    private var dotsIndicator: DotsIndicator = itemView.findViewById(R.id.dots_indicator)

    fun onBind(news: News, showDistrict: Boolean, context: Context) {

        if (news.videoData.isNotEmpty()) {
            // Gives each bound pager an id based on its row, so pagers in different rows do not
            // share one id; row 0 gets id 1.
            videoPager.id = adapterPosition + 1

            videoPager.visibility = View.VISIBLE
            videoPager.adapter = pagerAdapter

            dotsIndicator.setViewPager(videoPager)

            // The list is replaced and the adapter notified before resetting to page 0, so a
            // recycled holder never keeps showing the previous item's page.
            pagerAdapter.videos = news.videoData
            pagerAdapter.notifyDataSetChanged()
            videoPager.setCurrentItem(0, false)

            itemView.item_news_thumbnail_large.visibility = View.GONE
            itemView.item_news_thumbnail.visibility = View.GONE

            itemView.item_news_summary.maxLines = 5

            // Dots only appear when there is more than one page to swipe through.
            if(news.videoData.size > 1){
                itemView.dots_indicator.visibility = View.VISIBLE
            } else{
                itemView.dots_indicator.visibility = View.GONE
            }
        } else {
            itemView.dots_indicator.visibility = View.GONE
            videoPager.visibility = View.GONE

            val imageUrlLarge: String? = news.thumbnailLarge
            val imageUrl: String? = news.thumbnail

            // Records whether the large image was used, so the small one is only a fallback.
            var thumbnailSet = false

            // The literal text "null" is treated the same as a missing URL.
            if (!imageUrlLarge.isNullOrEmpty() && imageUrlLarge != "null") {
                itemView.item_news_thumbnail_large.visibility = View.VISIBLE
                itemView.item_news_thumbnail.visibility = View.GONE

                Glide.with(itemView.context)
                    .load(imageUrlLarge)
                    .centerCrop()
                    .into(itemView.item_news_thumbnail_large)

                thumbnailSet = true
            } else {
                itemView.item_news_thumbnail_large.visibility = View.GONE
            }

            // Because thumbnailSet also sends this case to the else branch, the summary gets 5
            // lines with a small thumbnail and 4 with a large thumbnail or with no image.
            if (!imageUrl.isNullOrEmpty() && imageUrl != "null" && !thumbnailSet) {
                itemView.item_news_thumbnail.visibility = View.VISIBLE
                itemView.item_news_thumbnail_large.visibility = View.GONE

                itemView.item_news_summary.maxLines = 5

                Glide.with(itemView.context)
                    .load(imageUrl)
                    .centerCrop()
                    .into(itemView.item_news_thumbnail)

            } else {
                itemView.item_news_thumbnail.visibility = View.GONE
                itemView.item_news_summary.maxLines = 4
            }
        }

        // scale the title size with the user's font scale
        val fontScale = context.resources.configuration.fontScale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clipToOutline needs API 21, so it is set only on those versions.
            itemView.item_news_thumbnail.clipToOutline = true
            itemView.item_news_thumbnail_large.clipToOutline = true
        }

        // The size is 18 multiplied by the font scale, e.g. a scale of 1.3 gives 23.4sp.
        itemView.item_news_title.setTextSize(
            COMPLEX_UNIT_SP,
            18 * fontScale
        )

        itemView.item_news_title.text = news.title
        itemView.item_news_summary.text =  news.summary
        // The district is hidden when the caller turns it off or when its value is the text
        // "null".
        if (showDistrict && news.district != "null" && news.district is String) {
            itemView.item_news_district.text = news.district
            itemView.item_news_district.visibility = View.VISIBLE
        } else {
            itemView.item_news_district.visibility = View.GONE
        }
        // The plural form is chosen by readTime, which also fills the number into the string.
        val readTimeStr = itemView.context.resources.getQuantityString(
            R.plurals.news_reading_time, news.readTime,
            news.readTime
        )

        // If created cannot be parsed, toDate returns null and the date part becomes empty,
        // leaving only the reading time after a space.
        val dateInfoStr: String = DateHelper.toDate(
            news.created,
            DateFormat.FullDateTime
        )?.let {
            val date = DateHelper.dateDifferenceInString(
                it,
                itemView.resources
            )
            val fullTime = DateHelper.toString(
                it, DateFormat.TimeTwelveHourWithMarker
            )
            // Combines a relative date from dateDifferenceInString with a 12-hour clock time.
            return@let itemView.resources.getString(
                R.string.news_created_date,
                date,
                fullTime
            )
        } ?: ""
        itemView.item_news_info.text = "$dateInfoStr $readTimeStr"
        // Each icon is shown or hidden on its own flag, so any combination can appear.
        itemView.news_audio_icon.visibility =
            if (news.hasAudio) View.VISIBLE else View.GONE
        itemView.news_video_icon.visibility =
            if (news.hasVideo) View.VISIBLE else View.GONE
        itemView.news_document_icon.visibility =
            if (news.hasDocument) View.VISIBLE else View.GONE
    }

}
