/*
 * Immutable serializable record of one battle, giving its stake, how many take part, how far away
 * it is and when it began.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NearbyBattle(
    val id: String,
    val stake_amount: Int,
    val participant_count: Int,
    val distance_km: Double,
    val created_at: String,
)
