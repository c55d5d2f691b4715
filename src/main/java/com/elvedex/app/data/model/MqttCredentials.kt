/*
 * Gives the broker host, port, WebSocket path and login used for MQTT, each with a default for
 * instances built in code.
 */
package com.elvedex.app.data.model

import com.google.gson.annotations.SerializedName

data class MqttCredentials(
    @SerializedName("host") val host: String = "mqtt-broker.example",
    @SerializedName("port") val port: Int = 1883,
    @SerializedName("ws_path") val wsPath: String = "/mqtt",
    @SerializedName("username") val username: String = "",
    @SerializedName("password") val password: String = ""
)
