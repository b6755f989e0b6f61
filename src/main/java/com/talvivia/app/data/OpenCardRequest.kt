/*
 * Serializable request body pairing a node_id with a spawn_id.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OpenCardRequest(
    val node_id: String,
    val spawn_id: String
)
