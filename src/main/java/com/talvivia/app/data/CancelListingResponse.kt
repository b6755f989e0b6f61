/*
 * Serializable result reporting whether a listing was cancelled, with its listing_id.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CancelListingResponse(
    val cancelled: Boolean,
    val listing_id: String
)
