/*
 * Holds one card record decoded by kotlinx.serialization. Property names match the input keys, so
 * they stay snake_case; fields with defaults may be absent.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

/**
 * If a field without a default, such as cost or stack_remaining, is missing, decoding fails; an
 * absent name becomes "Unclassified Unit".
 */
@Serializable
data class FuseCardResponse(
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
    val level: Int = 1,
    val max_level: Int = 8,
    val mint_cooldown_until: String? = null,
    val cost: Int,
    val stack_remaining: Int
)
