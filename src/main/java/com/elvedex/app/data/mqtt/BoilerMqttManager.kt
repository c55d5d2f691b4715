/*
 * Wraps a HiveMQ MQTT 3 async client that connects to a broker, subscribes to one boiler's
 * telemetry and status topics, and publishes commands to it. connect() first tears down any
 * existing client, then builds a new one with automatic reconnect and stores it in client.
 * Success, reported by either the connected listener or the connect send completion, marks the
 * connection and subscribes. Incoming messages feed the telemetry and online flows.
 * Connection-state events from a client that a later connect() replaced are ignored, so
 * sendCommand only works once the current client has connected.
 */
package com.elvedex.app.data.mqtt

import android.util.Log
import com.elvedex.app.data.model.BoilerCommand
import com.elvedex.app.data.model.BoilerTelemetry
import com.google.gson.Gson
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Менеджер для управления соединением MQTT с контроллером котла.
 * Использует асинхронный клиент HiveMQ MQTT Client (mqtt-client).
 */
class BoilerMqttManager(private val gson: Gson = Gson()) {
    private val tag = "BoilerMqttManager"
    /**
     * Current client, null until the first connect(); listeners compare identifiers against it to
     * tell a replaced client apart.
     */
    private var client: Mqtt3AsyncClient? = null

    /**
     * True after a successful connect; false after failure, disconnection or disconnect().
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * Set by arriving telemetry or by the status topic, and reset whenever the connection drops.
     */
    private val _isBoilerOnline = MutableStateFlow(false)
    val isBoilerOnline: StateFlow<Boolean> = _isBoilerOnline.asStateFlow()

    /**
     * Holds a default BoilerTelemetry() until the first telemetry message is parsed.
     */
    private val _telemetry = MutableStateFlow(BoilerTelemetry())
    val telemetry: StateFlow<BoilerTelemetry> = _telemetry.asStateFlow()

    /**
     * Устанавливает подключение к MQTT брокеру.
     * Если заданы username/password, будет использована SimpleAuth.
     */
    fun connect(
        host: String,
        port: Int = 1883,
        boilerId: String = "boiler01",
        username: String? = null,
        password: String? = null
    ) {
        // Закрываем старое подключение, если оно есть
        disconnect()

        // Each client gets a distinct identifier, for example "AndroidApp-" plus the first 8
        // characters of a random UUID, which is what the listeners compare.
        val clientBuilder = MqttClient.builder()
            .useMqttVersion3()
            .identifier("AndroidApp-${UUID.randomUUID().toString().take(8)}")
            .serverHost(host)
            .serverPort(port)
            .automaticReconnectWithDefaultConfig()
            .addConnectedListener {
                Log.i(tag, "MQTT Connected to $host:$port")
                // With cleanSession(true) the broker drops subscriptions, so every automatic
                // reconnect of the current client must subscribe again here.
                if (client?.config?.clientIdentifier != it.clientConfig.clientIdentifier) return@addConnectedListener
                _isConnected.value = true
                subscribeToTopics(boilerId)
            }
            .addDisconnectedListener { context ->
                Log.w(tag, "MQTT Disconnected: ${context.cause?.message}")
                // disconnect() can't stop a client that is still retrying: a replaced one stops here.
                if (client?.config?.clientIdentifier != context.clientConfig.clientIdentifier) {
                    context.reconnector.reconnect(false)
                    return@addDisconnectedListener
                }
                _isConnected.value = false
                _isBoilerOnline.value = false
            }

        // Если логин и пароль заданы, настраиваем аутентификацию
        val client = if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
            clientBuilder
                .simpleAuth()
                .username(username)
                .password(password.toByteArray(StandardCharsets.UTF_8))
                .applySimpleAuth()
                .buildAsync()
        } else {
            clientBuilder.buildAsync()
        }

        this.client = client

        // Keep-alive is 30 seconds; a clean session means no queued messages survive a disconnect.
        var connectMessage = client.connectWith()
            .cleanSession(true)
            .keepAlive(30)

        // The same non-blank check applies credentials to the connect message as well as to the
        // client.
        if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
            connectMessage = connectMessage
                .simpleAuth()
                .username(username)
                .password(password.toByteArray(StandardCharsets.UTF_8))
                .applySimpleAuth()
        }

        connectMessage.send().whenComplete { _, throwable ->
                if (throwable != null) {
                    Log.e(tag, "Ошибка подключения к MQTT брокеру: ${throwable.message}", throwable)
                    // The identity check drops results from a client that a later connect() has
                    // already replaced.
                    if (this.client === client) _isConnected.value = false
                } else if (this.client === client) {
                    Log.i(tag, "Успешно подключено к брокеру $host:$port")
                    _isConnected.value = true
                    subscribeToTopics(boilerId)
                }
            }
    }

    private fun subscribeToTopics(boilerId: String) {
        // For boilerId "boiler01" the topics are "boiler/boiler01/telemetry" and
        // "boiler/boiler01/status".
        val telemetryTopic = "boiler/$boilerId/telemetry"
        val statusTopic = "boiler/$boilerId/status"

        // Подписываемся на телеметрию
        client?.subscribeWith()
            ?.topicFilter(telemetryTopic)
            ?.qos(MqttQos.AT_LEAST_ONCE)
            ?.callback { publish ->
                try {
                    val jsonString = String(publish.payloadAsBytes, StandardCharsets.UTF_8)
                    // Malformed JSON throws and is logged below, leaving the previous telemetry
                    // and online state unchanged.
                    val telemetryData = gson.fromJson(jsonString, BoilerTelemetry::class.java)
                    if (telemetryData != null) {
                        _telemetry.value = telemetryData
                        _isBoilerOnline.value = true
                    }
                } catch (e: Exception) {
                    Log.e(tag, "Ошибка разбора телеметрии: ${e.message}")
                }
            }
            ?.send()

        // Подписываемся на статус Online/Offline
        client?.subscribeWith()
            ?.topicFilter(statusTopic)
            ?.qos(MqttQos.AT_LEAST_ONCE)
            ?.callback { publish ->
                val status = String(publish.payloadAsBytes, StandardCharsets.UTF_8).trim()
                // The payload is trimmed and compared case-insensitively, so " ONLINE\n" gives
                // true and "offline" or anything else gives false.
                _isBoilerOnline.value = status.equals("online", ignoreCase = true)
            }
            ?.send()
    }

    /**
     * Отправляет команду управления котлом на контроллер.
     */
    fun sendCommand(boilerId: String, command: BoilerCommand) {
        // Commands are not queued: while disconnected they are dropped with only a warning.
        if (client == null || !_isConnected.value) {
            Log.w(tag, "Невозможно отправить команду: нет подключения к брокеру")
            return
        }

        val commandTopic = "boiler/$boilerId/command"
        // Serialised once so the same JSON text is published and logged.
        val jsonCommand = gson.toJson(command)

        client?.publishWith()
            ?.topic(commandTopic)
            ?.payload(jsonCommand.toByteArray(StandardCharsets.UTF_8))
            ?.qos(MqttQos.AT_LEAST_ONCE)
            ?.send()
            ?.whenComplete { _, throwable ->
                if (throwable != null) {
                    Log.e(tag, "Ошибка отправки команды: ${throwable.message}")
                } else {
                    Log.i(tag, "Команда успешно отправлена: $jsonCommand")
                }
            }
    }

    /**
     * Отключается от MQTT брокера.
     */
    fun disconnect() {
        // The completion checks the field at completion time; if connect() has meanwhile stored a
        // new client that is connected, the flags are left alone.
        try {
            client?.disconnect()?.whenComplete { _, _ ->
                if (client?.state?.isConnected == true) return@whenComplete
                _isConnected.value = false
                _isBoilerOnline.value = false
            }
        } catch (e: Exception) {
            // Errors are logged rather than thrown so connect() can continue building the new
            // client.
            Log.e(tag, "Ошибка отключения: ${e.message}")
        }
    }
}
