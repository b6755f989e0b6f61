/*
 * Resolves an index to a key by passing items[index] to key.
 */
package com.talvivia.app.ui

internal class CardCategoryKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
