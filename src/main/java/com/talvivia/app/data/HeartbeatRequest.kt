/*
 * Serializable node id plus optional latitude and longitude, each defaulting to null.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatRequest(
    val node_id: String,
    val latitude: Double? = null,
    val longitude: Double? = null
)
