/*
 * Decoded form of one opened card, with defaults filling in any fields the payload omits.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

/**
 * Fields without defaults, such as id, cost and stack_remaining, must be present or decoding
 * throws.
 */
@Serializable
data class OpenCardResponse(
    val id: String,
    val rarity: String,
    val source: String,
    val minted: Boolean,
    val mint_address: String? = null,
    val created_at: String,
    val name: String = "Unclassified Unit",
    val flavor_text: String = "",
    val stat_compute: Int = 0,
    val stat_bandwidth: Int = 0,
    val stat_max: Int = 0,
    val cost: Int,
    val stack_remaining: Int
)
