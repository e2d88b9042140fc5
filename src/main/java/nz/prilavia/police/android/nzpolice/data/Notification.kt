package nz.prilavia.police.android.nzpolice.data

/**
 * Notification stores the type of notification and whether it is currently selected by the user
 */
data class Notification(
    val type: NotificationType,
    var isSelected: Boolean
)
