/*
 * Serializable holder for a card's id, card_id, integer price and OwnedCard; property names double
 * as serialized keys.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListCardResponse(
    val id: String,
    val card_id: String,
    val price: Int,
    val card: OwnedCard,
)
