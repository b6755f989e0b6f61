package com.talvivia.app.ui

// Default content type: every item gets null.
object MarketScreenNoKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item shares the same null type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
