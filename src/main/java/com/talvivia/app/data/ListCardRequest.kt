/*
 * Serializable payload of node_id, card_id and integer price; nothing here checks the price's sign
 * or range.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListCardRequest(
    val node_id: String,
    val card_id: String,
    val price: Int
)
