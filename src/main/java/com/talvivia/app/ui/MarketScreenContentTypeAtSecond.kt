package com.talvivia.app.ui

// Maps a lazy-list index to the content type of the item at that position.
class MarketScreenContentTypeAtSecond(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same lookup as MarketScreenContentTypeAt; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
