package com.talvivia.app.ui

// Default content type: every item gets null.
object MarketScreenDefaultContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item shares the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
