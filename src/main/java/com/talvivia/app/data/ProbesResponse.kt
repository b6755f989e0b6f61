/*
 * Groups a node's probe targets with its reward, daily cap and cooldown.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, cooldown_sec takes 300 if the field is missing.
 */
@Serializable
data class ProbesResponse(
    val node_id: String,
    val reward_per_probe: Int,
    val daily_cap: Int,
    val cooldown_sec: Int = 300,
    val targets: List<ProbeTarget>,
)
