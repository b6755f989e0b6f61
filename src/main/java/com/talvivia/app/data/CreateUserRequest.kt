/*
 * Serializable request body whose optional user_id defaults to null when not supplied.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateUserRequest(val user_id: String? = null)
