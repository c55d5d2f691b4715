/*
 * Immutable screen state; broker connection and boiler presence are tracked separately, both
 * starting false, with default telemetry.
 */
package com.elvedex.app.data.model

data class BoilerUiState(
    val isConnectedToBroker: Boolean = false,
    val isBoilerOnline: Boolean = false,
    val telemetry: BoilerTelemetry = BoilerTelemetry(),
    val connectionStatusText: String = "Отключено"
)
