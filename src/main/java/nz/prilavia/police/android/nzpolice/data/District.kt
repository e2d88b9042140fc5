/*
 * Holds a district's id, name, description, links, and whether it is selected.
 */
package nz.prilavia.police.android.nzpolice.data

data class District (
    val id: String,
    val name: String,
    val description: String,
    var links: ArrayList<Link>,
    var isSelected: Boolean
)
