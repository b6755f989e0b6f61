/*
 * Holds a latitude and longitude pair that kotlinx.serialization can encode and decode.
 */
package com.talvivia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SelfLocation(
    val latitude: Double,
    val longitude: Double,
)
