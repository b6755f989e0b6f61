/*
 * Serializable pair of node_id and listing_id strings; property names are the serialized keys.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BuyListingRequest(
    val node_id: String,
    val listing_id: String,
)
