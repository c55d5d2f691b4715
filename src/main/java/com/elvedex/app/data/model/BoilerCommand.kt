/*
 * Boiler command for Gson; under default Gson settings null fields are omitted, so a command sends
 * only the fields it sets.
 */
package com.elvedex.app.data.model

import com.google.gson.annotations.SerializedName

data class BoilerCommand(
    @SerializedName("power")
    val power: Boolean? = null,

    @SerializedName("target_temp")
    val targetTemp: Float? = null,

    @SerializedName("reset_error")
    val resetError: Boolean? = null
)
