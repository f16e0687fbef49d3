package uk.co.lanbetro.core.modules.noticeboard

import java.util.Date

/**
 * A news item or event of the noticeboard feed, read with Gson.
 */
class NoticeboardItem {
    var type: NoticeboardItemType = NoticeboardItemType.NEWS
    var title: String? = null
    var summary: String? = null
    /** When news is published, or when an event begins. */
    var start: Date = Date()
    /** When an event ends; null for news and one-off events. */
    var end: Date? = null
    var url: String? = null
}
