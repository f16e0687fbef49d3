package uk.co.lanbetro.core.modules.noticeboard

/**
 * The noticeboard feed as downloaded: {"data": [item, ...]}.
 */
class Noticeboard {
    var data: List<NoticeboardItem> = listOf()
}
