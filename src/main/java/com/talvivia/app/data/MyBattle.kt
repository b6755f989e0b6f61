/*
 * Serializable record of one battle, with its stake, participants and, once resolved, winner, rake
 * and time.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires fields without defaults; the others may be absent.
 */
@Serializable
data class MyBattle(
    val id: String,
    val status: String,
    val stake_amount: Int,
    val participants: List<String> = emptyList(),
    val winner_node_id: String? = null,
    val rake_amount: Int? = null,
    val resolved_at: String? = null,
    val created_at: String
)
