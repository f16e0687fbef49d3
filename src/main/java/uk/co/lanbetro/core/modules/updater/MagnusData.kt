/*
 * Holds the lists of sections, pages, FAQ groups and icons together as one value.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusData(val sections: List<MagnusSection>, val pages: List<MagnusPage>, val faqs: List<MagnusFaqs>, val icons: List<MagnusIcon>)
