/*
 * Serializable model holding a node's own location, a radius, a count and nearby nodes.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

/**
 * Snake_case property names are used directly as the serialized keys.
 */
@Serializable
data class NearbyResponse(
    val node_id: String,
    val self: SelfLocation,
    val radius_km: Double,
    val count: Int,
    val nodes: List<NearbyNode>,
)
