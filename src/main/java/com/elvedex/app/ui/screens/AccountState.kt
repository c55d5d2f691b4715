/*
 * Holds one immutable snapshot of the account screen's state: startup and busy flags, an optional
 * error, the signed-in user, MQTT credentials and bound boilers.
 */
package com.elvedex.app.ui.screens

import com.elvedex.app.data.model.BoundBoiler
import com.elvedex.app.data.model.MqttCredentials
import com.elvedex.app.data.model.UserAccount

/**
 * The defaults describe startup: initializing, signed out, with nothing loaded. Nothing here
 * requires selectedBoilerId to match an entry in boilers.
 */
internal data class AccountState(
    val isInitializing: Boolean = true,
    val isAuthenticated: Boolean = false,
    val isBusy: Boolean = false,
    val errorMessage: String? = null,
    val user: UserAccount? = null,
    val mqtt: MqttCredentials? = null,
    val boilers: List<BoundBoiler> = emptyList(),
    val selectedBoilerId: String? = null,
)
