/*
 * Serializable data class holding ok, plausible and rewarded flags, a target id and an integer
 * reward; all five fields are required.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProbeSubmitResponse(
    val ok: Boolean,
    val target_id: String,
    val plausible: Boolean,
    val rewarded: Boolean,
    val reward: Int
)
