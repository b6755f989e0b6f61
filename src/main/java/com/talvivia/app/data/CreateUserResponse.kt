/*
 * Serializable response holding a required user_id; decoding fails if that field is absent.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateUserResponse(
    val user_id: String
)
