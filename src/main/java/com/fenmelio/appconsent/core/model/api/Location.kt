/*
 * Holds one location sample (position, motion, accuracy and how it was collected) as a
 * kotlinx-serialization model.
 */
package com.fenmelio.appconsent.core.model.api

import kotlinx.serialization.Serializable

/**
 * Only id has a default (0), so decoding fails unless every other field is present in the input.
 */
@Serializable
data class Location(
    val id: Long = 0,
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val altitude: Double,
    val accelerometer: String,
    val collectionMethod: String,
    val locationSetting: String,
    val horizontalAccuracy: Float,
    val verticalAccuracy: Float,
    val bearing: Float,
    val speed: Float
)
