/*
 * Maps an update reply that carries a status string and the bound boiler list.
 */
package com.elvedex.app.data.model

import com.google.gson.annotations.SerializedName

data class BoilersUpdateResponse(
    @SerializedName("status") val status: String = "ok",
    @SerializedName("boilers") val boilers: List<BoundBoiler> = emptyList()
)
