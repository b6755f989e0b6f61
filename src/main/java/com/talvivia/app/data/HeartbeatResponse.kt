/*
 * Both boolean fields lack defaults, so decoding fails if either is missing.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val ok: Boolean,
    val online: Boolean
)
