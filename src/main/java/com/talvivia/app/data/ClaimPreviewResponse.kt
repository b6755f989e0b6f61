/*
 * Claim preview for one node, with snake_case property names used as the JSON keys.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

/**
 * If next_claim_at or claimed_total are missing, they decode as null and 0.
 */
@Serializable
data class ClaimPreviewResponse(
    val node_id: String,
    val claimable: Int,
    val fee: Int,
    val net: Int,
    val boost: Double,
    val claim_available: Boolean,
    val next_claim_at: String? = null,
    val claimed_total: Int = 0
)
