/*
 * Wraps a node's spawn list and count; all three fields must be present to decode.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CardSpawnsResponse(
    val node_id: String,
    val count: Int,
    val spawns: List<CardSpawnPoint>,
)
