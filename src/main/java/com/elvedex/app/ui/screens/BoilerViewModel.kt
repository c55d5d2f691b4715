/*
 * Holds one MQTT manager per ViewModel. It connects during construction, folds the manager's
 * broker, boiler and telemetry flows into a single BoilerUiState with a status line, and sends
 * commands addressed to the current boilerId. onCleared disconnects the manager.
 */
package com.elvedex.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvedex.app.data.model.BoilerCommand
import com.elvedex.app.data.model.BoilerUiState
import com.elvedex.app.data.mqtt.BoilerMqttManager
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * ViewModel, который держит MQTT-менеджер и UI-состояние.
 */
class BoilerViewModel : ViewModel() {

    private val mqttManager = BoilerMqttManager()

    // Параметры подключения
    var brokerHost = System.getProperty("elvedex.broker.host", "203.0.113.10")
    var brokerPort = 1883
    var boilerId = "boiler01"
    var brokerUsername = "elvedex"
    var brokerPassword = "<BROKER_PASSWORD>"

    /**
     * Initializers run in declaration order, so this connect() sees mqttManager and the fields
     * above already set.
     */
    init {
        // Подключение к брокеру сразу при создании ViewModel
        connect()
    }

    /**
     * Starts as the default BoilerUiState() and stops collecting the manager's flows 5 seconds
     * after the last subscriber leaves.
     */
    val uiState: StateFlow<BoilerUiState> = combine(
        mqttManager.isConnected,
        mqttManager.isBoilerOnline,
        mqttManager.telemetry
    ) { connected, online, t ->
        val status = when {
            // Checked in order: no broker link hides the boiler state, and an offline boiler hides
            // any error code.
            !connected -> "Нет связи с сервером"
            !online -> "Котёл не в сети"
            // Only a positive code counts as an error: 3 gives "E3", while 0 falls through to the
            // normal text.
            t.errorCode > 0 -> "Ошибка котла: E${t.errorCode}"
            else -> "Работает в норме"
        }
        BoilerUiState(
            isConnectedToBroker = connected,
            isBoilerOnline = online,
            telemetry = t,
            connectionStatusText = status
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BoilerUiState())

    fun connect(
        host: String = brokerHost,
        port: Int = brokerPort,
        id: String = boilerId,
        username: String = brokerUsername,
        password: String = brokerPassword
    ) {
        // Stored so that a later connect() without arguments reuses them and commands go to the
        // new boilerId.
        brokerHost = host
        brokerPort = port
        boilerId = id
        brokerUsername = username
        brokerPassword = password
        mqttManager.connect(host, port, id, username = username, password = password)
    }

    fun setTargetTemperature(temp: Float) {
        mqttManager.sendCommand(boilerId, BoilerCommand(targetTemp = temp))
    }

    fun setPower(on: Boolean) {
        mqttManager.sendCommand(boilerId, BoilerCommand(power = on))
    }

    fun resetError() {
        mqttManager.sendCommand(boilerId, BoilerCommand(resetError = true))
    }

    override fun onCleared() {
        super.onCleared()
        mqttManager.disconnect()
    }
}
