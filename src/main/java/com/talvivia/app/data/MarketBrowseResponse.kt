/*
 * Serializable result pairing a count with MarketListingRow entries; nothing here checks count
 * against the list's size.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MarketBrowseResponse(
    val count: Int,
    val listings: List<MarketListingRow>,
)
