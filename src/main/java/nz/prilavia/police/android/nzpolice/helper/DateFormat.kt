package nz.prilavia.police.android.nzpolice.helper

/**
 * The date patterns the app parses and shows; FullDateTime is the API's "created" form.
 */
enum class DateFormat(val pattern: String) {
    /**
     * XXX accepts an ISO 8601 offset such as +13:00 or Z.
     */
    FullDateTime("yyyy-MM-dd'T'HH:mm:ssXXX"),
    TimeTwelveHourWithMarker("h:mm a")
}
