/*
 * An image on a page, given by its url, with a caption that may be null.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusPageImage(val url: String, val caption: String?)
