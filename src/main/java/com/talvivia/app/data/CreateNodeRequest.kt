/*
 * Serializable payload with a required wallet address and three optional fields that default to
 * null.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateNodeRequest(
    val wallet_address: String,
    val device_type: String? = null,
    val country: String? = null,
    val referral_code: String? = null,
)
