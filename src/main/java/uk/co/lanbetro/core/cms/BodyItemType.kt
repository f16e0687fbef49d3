/*
 * Lists the kinds of CMS body content, with UNSUPPORTED for unrecognised kinds.
 */
package uk.co.lanbetro.core.cms

enum class BodyItemType {
    HTML,
    COLLAPSE,
    IMAGE,
    AUDIO,
    YOUTUBE,
    DOCUMENT,
    UNSUPPORTED
}
