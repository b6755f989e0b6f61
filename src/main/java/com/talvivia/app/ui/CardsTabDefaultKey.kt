package com.talvivia.app.ui

/**
 * Yields null for every item, so no item is given a key of its own.
 */
internal object CardsTabDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
