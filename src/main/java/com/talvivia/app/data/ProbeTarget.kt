/*
 * Holds one probe target: its host and label, and when a submission is allowed.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProbeTarget(
    val target_id: String,
    val host: String,
    val label: String,
    val can_submit_now: Boolean,
    val can_submit_at: String? = null,
)
