/*
 * Holds a menu entry's position and title, with a message that defaults to null.
 */
package nz.prilavia.police.android.nzpolice.data

data class MenuItem(val position: Int, val title: String, val message: String? = null)
