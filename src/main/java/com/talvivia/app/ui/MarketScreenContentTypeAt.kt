package com.talvivia.app.ui

// Maps a lazy-list index to the content type of the item at that position.
class MarketScreenContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must fall within items; any other index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
