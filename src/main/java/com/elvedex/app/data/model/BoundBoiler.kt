/*
 * Describes one bound boiler, keyed by device ID, with its online state and optional temperatures.
 */
package com.elvedex.app.data.model

import com.google.gson.annotations.SerializedName

data class BoundBoiler(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("name") val name: String,
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("last_seen") val lastSeen: Long = 0L,
    @SerializedName("current_temp") val currentTemp: Float? = null,
    @SerializedName("target_temp") val targetTemp: Float? = null
)
