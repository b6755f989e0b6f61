/*
 * Serializable holder of two flags, verified and genesis, keyed by their property names.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SeekerCheckResponse(
    val verified: Boolean,
    val genesis: Boolean
)
