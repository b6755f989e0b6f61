/*
 * Serializable reply with node id, status and verified flag, where referred falls back to false if
 * the input omits it.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateNodeResponse(
    val node_id: String,
    val status: String,
    val verified: Boolean,
    val referred: Boolean = false,
)
