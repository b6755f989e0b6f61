/*
 * Serializable record of one claimed map cell: its center point, owning node, claim time and
 * distance.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TerritoryCell(
    val cell_id: String,
    val center_lat: Double,
    val center_lon: Double,
    val owner_node_id: String,
    val claimed_at: String,
    val distance_km: Double
)
