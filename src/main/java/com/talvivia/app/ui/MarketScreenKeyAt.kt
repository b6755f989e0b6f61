package com.talvivia.app.ui

// Maps a lazy-list index to the key of the item at that position.
class MarketScreenKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null item is handed to key as is; a bad index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
