/*
 * Defines a read-only record for one news item, including any attached videos.
 */
package nz.prilavia.police.android.nzpolice.data

import java.util.ArrayList

/**
 * Only district and the two thumbnail fields may be null; videoData is a mutable ArrayList.
 */
data class News(
        val id: Int,
        val type: String,
        val typeName: String,
        val title: String,
        val created: String,
        val summary: String,
        val readTime: Int,
        val district: String?,
        val thumbnail: String?,
        val thumbnailLarge: String?,
        val hasImage: Boolean,
        val hasDocument: Boolean,
        val hasVideo: Boolean,
        val hasAudio: Boolean,
        val videoData: ArrayList<VideoData>
)
