/*
 * Expands [[button class label]] shortcodes into buttons, so [[button primary Go]] becomes <button
 * class='primary'>Go</button>.
 */
package uk.co.lanbetro.core.cms

class HtmlShortcodeGenerator {

    private val shortcodeRegex= listOf(Pair(Regex("\\[\\[button\\s(.+?)\\s(.+?)\\]\\]"), "<button>$1</button"))

    fun expandShortcodes(html: String): String {
        var output = html

        shortcodeRegex.forEach {
            output = output.replace(it.first) {mr ->
                "<button class='"+ mr.groupValues[1] + "'>" + mr.groupValues[2] + "</button>"
            }
        }

        return output
    }
}
