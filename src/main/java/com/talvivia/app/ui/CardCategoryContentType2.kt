/*
 * Resolves an index to a content type by passing items[index] to contentType.
 */
package com.talvivia.app.ui

private class CardCategoryContentType2(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
