package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusPage(val id: String, val title: String, @KlaxonDate val modified: Date?, val content: List<MagnusPageContent>)

// One block of a page: "content" and "embed" carry text, "table" rows, "images" images
class MagnusPageContent(val type: String, val text: String?, val rows: List<List<String>>?, val images: List<MagnusPageImage>?)
