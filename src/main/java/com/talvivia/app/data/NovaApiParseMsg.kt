/*
 * Turns a JSON element into its primitive text content, returned as a CharSequence.
 */
package com.talvivia.app.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

object NovaApiParseMsg : (JsonElement) -> CharSequence {
    /**
     * jsonPrimitive throws if the element is an object or array.
     */
    override fun invoke(it: JsonElement) = it.jsonPrimitive.content
}
