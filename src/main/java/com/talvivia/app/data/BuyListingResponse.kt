/*
 * Serializable result holding a bought flag, an OwnedCard and an integer price.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BuyListingResponse(
    val bought: Boolean,
    val card: OwnedCard,
    val price: Int,
)
