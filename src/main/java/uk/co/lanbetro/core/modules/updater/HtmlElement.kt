package uk.co.lanbetro.core.modules.updater

/**
 * One element of a page body; content is HTML and is not escaped. An element with no tag is its
 * content alone.
 */
class HtmlElement(val tag: String, val content: String, val attrs: String) {

    fun string(): String {
        if (tag.isEmpty()) return content
        val attributes = if (attrs.isEmpty()) "" else " $attrs"
        return "<$tag$attributes>$content</$tag>"
    }

    companion object {
        fun p(content: String) = HtmlElement("p", content, "")
        fun raw(content: String) = HtmlElement("", content, "")
    }
}
