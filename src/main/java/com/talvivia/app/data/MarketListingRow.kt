/*
 * Serializable market listing that wraps an owned card; when the seller node field is absent in
 * the input, it decodes as null.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MarketListingRow(
    val listing_id: String,
    val price: Int,
    val listed_at: String,
    val card: OwnedCard,
    val seller_node_id: String? = null,
)
