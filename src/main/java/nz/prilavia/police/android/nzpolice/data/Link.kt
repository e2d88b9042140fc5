/*
 * Pairs a relation name with a URI, as in a District's links list.
 */
package nz.prilavia.police.android.nzpolice.data

data class Link (
    val rel: String,
    val uri: String
)
