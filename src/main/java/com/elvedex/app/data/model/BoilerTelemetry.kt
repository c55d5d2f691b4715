/*
 * Boiler status parsed by Gson. Every field has a default, so Kotlin emits a no-argument
 * constructor and Gson keeps these defaults for absent keys; BoilerUiState starts from these
 * defaults.
 */
package com.elvedex.app.data.model

import com.google.gson.annotations.SerializedName

data class BoilerTelemetry(
    @SerializedName("current_temp")
    val currentTemp: Float = 0.0f,

    @SerializedName("target_temp")
    val targetTemp: Float = 45.0f,

    @SerializedName("pressure")
    val pressureBar: Float = 1.5f,

    @SerializedName("flame")
    val isFlameOn: Boolean = false,

    @SerializedName("pump")
    val isPumpOn: Boolean = false,

    @SerializedName("power")
    val isPowerOn: Boolean = true,

    @SerializedName("error_code")
    val errorCode: Int = 0,

    @SerializedName("uptime_sec")
    val uptimeSec: Long = 0
)
