/*
 * Holds a login result mapped by Gson: the token, the signed-in account, broker credentials and
 * bound boilers.
 */
package com.elvedex.app.data.model

import com.google.gson.annotations.SerializedName

data class AuthSession(
    @SerializedName("token") val token: String,
    @SerializedName("user") val user: UserAccount,
    @SerializedName("mqtt") val mqtt: MqttCredentials,
    @SerializedName("boilers") val boilers: List<BoundBoiler> = emptyList()
)
