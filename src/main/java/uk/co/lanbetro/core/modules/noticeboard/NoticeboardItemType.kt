/*
 * Marks a noticeboard item as news or an event; Gson maps them from "news" and "event".
 */
package uk.co.lanbetro.core.modules.noticeboard

import com.google.gson.annotations.SerializedName

enum class NoticeboardItemType {
    @SerializedName("news")
    NEWS,
    @SerializedName("event")
    EVENT
}
