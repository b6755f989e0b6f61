package com.talvivia.app.ui

/**
 * Gives every item the same null content type, so none is set apart by type.
 */
internal object CardsTabDefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
