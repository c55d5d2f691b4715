/*
 * Identifies the signed-in user by numeric ID and login name.
 */
package com.elvedex.app.data.model

import com.google.gson.annotations.SerializedName

data class UserAccount(
    @SerializedName("id") val id: Int,
    @SerializedName("login") val login: String
)
