/*
 * Holds an emergency alert's title, numeric id and URL as read-only values.
 */
package nz.prilavia.police.android.nzpolice.data

data class EmergencyAlert (
    val title: String,
    val id: Int,
    val url: String
)
