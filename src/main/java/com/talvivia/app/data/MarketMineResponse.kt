/*
 * Serializable response carrying one node's market listings, with a count field sent separately
 * from the list.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MarketMineResponse(
    val node_id: String,
    val count: Int,
    val listings: List<MarketListingRow>,
)
