/*
 * Serializable payload holding a node id and a target id, with optional latency and success that
 * default to null.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProbeSubmitRequest(
    val node_id: String,
    val target_id: String,
    val latency_ms: Double? = null,
    val success: Boolean? = null
)
