/*
 * Lists each notification option as an enum constant carrying a string id, a display title, a
 * header flag and an optional description. Regional constants come in parallel News and Alerts
 * families, so a region title such as "Canterbury" appears twice and only the id or constant tells
 * them apart. The constants with isHeader set to true act as section headings, and only those four
 * pass a description. notificationId returns id, so callers get the same string either way.
 */
package nz.prilavia.police.android.nzpolice.data

/**
 * NotificationType represents all the possible notification options.
 * The sections with isHeader == true are used to display headings, they do not actually contain
 * notification data.
 */
enum class NotificationType(
    val id: String,

    val title: String,
    val isHeader: Boolean,
    val description: String? = null
) {
    /**
     * Non-header constants use upper snake case ids, while header ids are mixed case and may
     * contain spaces.
     */
    NationalNews("NATIONAL_NEWS", "National News", isHeader = false),
    AucklandCityNews("AUCKLAND_CITY_NEWS", "Auckland City", isHeader = false),
    BayOfPlentyNews("BAY_OF_PLENTY_NEWS", "Bay of Plenty", isHeader = false),
    CanterburyNews("CANTERBURY_NEWS", "Canterbury", isHeader = false),
    CentralNews("CENTRAL_NEWS", "Central", isHeader = false),
    CountiesManukauNews(
        "COUNTIES_MANUKAU_NEWS",
        "Counties Manukau",
        isHeader = false
    ),
    EasternNews("EASTERN_NEWS", "Eastern", isHeader = false),
    NorthlandNews("NORTHLAND_NEWS", "Northland", isHeader = false),
    SouthernNews("SOUTHERN_NEWS", "Southern", isHeader = false),
    TasmanNews("TASMAN_NEWS", "Tasman", isHeader = false),
    WaikatoNews("WAIKATO_NEWS", "Waikato", isHeader = false),
    /**
     * The constant name and title keep the macron, but the id spells it as plain WAITEMATA.
     */
    WaitematāNews("WAITEMATA_NEWS", "Waitematā", isHeader = false),
    WellingtonNews("WELLINGTON_NEWS", "Wellington", isHeader = false),
    NationalAlerts("NATIONAL_ALERTS", "National Alerts", isHeader = false),
    AucklandCityAlerts(
        "AUCKLAND_CITY_ALERTS",
        "Auckland City",
        isHeader = false
    ),
    BayOfPlentyAlerts("BAY_OF_PLENTY_ALERTS", "Bay of Plenty", isHeader = false),
    CanterburyAlerts("CANTERBURY_ALERTS", "Canterbury", isHeader = false),
    CentralAlerts("CENTRAL_ALERTS", "Central", isHeader = false),
    CountiesManukauAlerts(
        "COUNTIES_MANUKAU_ALERTS",
        "Counties Manukau",
        isHeader = false
    ),
    EasternAlerts("EASTERN_ALERTS", "Eastern", isHeader = false),
    NorthlandAlerts("NORTHLAND_ALERTS", "Northland", isHeader = false),
    SouthernAlerts("SOUTHERN_ALERTS", "Southern", isHeader = false),
    TasmanAlerts("TASMAN_ALERTS", "Tasman", isHeader = false),
    WaikatoAlerts("WAIKATO_ALERTS", "Waikato", isHeader = false),
    WaitematāAlerts("WAITEMATA_ALERTS", "Waitematā", isHeader = false),
    WellingtonAlerts("WELLINGTON_ALERTS", "Wellington", isHeader = false),
    TenOne("TEN_ONE_MAGAZINE", "Ten One", isHeader = false),
    TheCommissioner(
        "COMMISSIONERS_BLOG",
        "The Commissioner",
        isHeader = false
    ),

    /**
     * This non-header option is titled National with id MAJOR_EVENT; its heading is the separate
     * MajorAlertsHeader constant.
     */
    MajorAlerts("MAJOR_EVENT", "National", isHeader = false),

    // sections
    News(
        "News",
        "News",
        isHeader = true,
        description = "Media releases, news, magazine stories and alerts"
    ),
    Alerts(
        "Alerts",
        "Alerts",
        isHeader = true,
        description = "Traffic issues likely to cause disruption"
    ),
    Featured(
        "Featured",
        "Featured",
        isHeader = true,
        description = "Magazine-style stories and blogs"
    ),
    /**
     * Its id and title differ, unlike the other headers, whose id equals their title.
     */
    MajorAlertsHeader(
        "Major Alerts",
        "Major Events",
        isHeader = true,
        description = "Alerts about incidents of national significance"
    );

    /**
     * Returns the id unchanged, with no other lookup.
     */
    fun notificationId() = id
}
