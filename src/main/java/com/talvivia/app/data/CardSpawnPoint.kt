/*
 * Holds one serializable card spawn; absent open_cost or in_range fields decode as 0 and false.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CardSpawnPoint(
    val id: String,
    val rarity: String,
    val lat: Double,
    val lon: Double,
    val distance_km: Double,
    val open_cost: Int = 0,
    val in_range: Boolean = false,
)
