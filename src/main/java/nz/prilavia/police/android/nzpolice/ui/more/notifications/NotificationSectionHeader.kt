/*
 * Pairs each notification section with a display title and a one-line description, both read
 * through the title and description properties.
 */
package nz.prilavia.police.android.nzpolice.ui.more.notifications

enum class NotificationSectionHeader(val title: String, val description: String){
    News("News", "Media releases, news, magazine stores and alerts"),
    Alerts("Alerts", "Local/national traffic issues and crome incidentss"),
    Magazines("Magazines","Stories about Police and its people"),
    Blogs("Blogs", "The jobs of keeping people safe"),
    MajorAlerts("Major Alerts", "")
}
