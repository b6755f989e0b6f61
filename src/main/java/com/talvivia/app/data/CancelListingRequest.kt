package com.talvivia.app.data

import kotlinx.serialization.Serializable

// ──────────────────────────────────────────────────────────────────────────────
// LISTING CANCELLATION
// ──────────────────────────────────────────────────────────────────────────────

@Serializable
data class CancelListingRequest(
    val node_id: String,
    val listing_id: String
)
