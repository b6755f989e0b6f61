/*
 * Serializable quest record that pairs a current progress value with its list of QuestTier
 * entries.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Quest(
    val key: String,
    val name: String,
    val description: String,
    val unit: String,
    val current: Double,
    val tiers: List<QuestTier>,
)
