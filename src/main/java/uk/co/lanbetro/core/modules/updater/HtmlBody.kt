/*
 * Collects HTML elements in insertion order and joins their strings with no separator; add returns
 * the same body so calls can be chained.
 */
package uk.co.lanbetro.core.modules.updater

class HtmlBody {
    private val elements = mutableListOf<HtmlElement>()

    fun add(element: HtmlElement): HtmlBody {
        elements.add(element)
        return this
    }

    fun string(): String = elements.joinToString("") { it.string() }
}
