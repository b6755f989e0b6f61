/*
 * Key function that ignores its item and always returns null.
 */
package com.talvivia.app.ui

private object CardCategoryDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
