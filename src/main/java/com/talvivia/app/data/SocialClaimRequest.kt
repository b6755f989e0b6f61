/*
 * Carries node_id and task strings, serialized under keys spelled exactly as the properties.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SocialClaimRequest(
    val node_id: String,
    val task: String,
)
