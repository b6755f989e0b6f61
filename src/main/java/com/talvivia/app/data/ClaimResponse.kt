/*
 * Serializable claim result for one node, with property names used as the JSON keys and
 * next_claim_at kept as text.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ClaimResponse(
    val node_id: String,
    val claimed: Int,
    val fee: Int,
    val claimed_total: Int,
    val boost: Double,
    val next_claim_at: String
)
