/*
 * Serializable cell list with node_id and count; no field has a default, so decoding needs all
 * three present.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TerritoriesResponse(
    val node_id: String,
    val count: Int,
    val cells: List<TerritoryCell>
)
