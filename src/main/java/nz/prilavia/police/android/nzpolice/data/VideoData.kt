/*
 * Holds one serializable video's links, description and optional thumbnail, all mutable.
 */
package nz.prilavia.police.android.nzpolice.data

import java.io.Serializable

data class VideoData(var url: String, var directURL: String, var description: String, var thumbnail: String?) : Serializable
