/*
 * Immutable serializable record of one node, giving its distance in kilometres, its position, its
 * tier and whether it is online.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NearbyNode(
    val node_id: String,
    val distance_km: Double,
    val latitude: Double,
    val longitude: Double,
    val tier: String,
    val online: Boolean,
)
