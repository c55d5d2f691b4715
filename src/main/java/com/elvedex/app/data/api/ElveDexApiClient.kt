/*
 * Wraps the boiler cloud's JSON HTTP API: each public call builds a JSON body and passes it to the
 * generic request helper. That helper runs on the IO dispatcher, attaches the stored bearer token
 * when needed, and parses the reply into the given Gson model. The token and selected boiler ID
 * live in a private SharedPreferences file. Register and login only return the session, so the
 * token must be stored through savedToken before authenticated calls. Error statuses and unusable
 * bodies surface as ApiException.
 */
package com.elvedex.app.data.api

import android.content.Context
import android.content.SharedPreferences
import com.elvedex.app.data.model.AuthSession
import com.elvedex.app.data.model.BoilersUpdateResponse
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class ElveDexApiClient(
    context: Context,
    private val gson: Gson = Gson(),
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("elvedex_session", Context.MODE_PRIVATE)
    private val baseUrl = "https://heating-cloud.example/api"

    /**
     * A null or blank value removes the key instead of storing an empty string, so request sees no
     * token.
     */
    var savedToken: String?
        get() = prefs.getString("jwt_token", null)
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove("jwt_token") else putString("jwt_token", value)
            }.apply()
        }
    var savedSelectedBoilerId: String?
        get() = prefs.getString("selected_boiler_id", null)
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove("selected_boiler_id") else putString("selected_boiler_id", value)
            }.apply()
        }

    /**
     * Clears every key in this preferences file, including the token and the selected boiler.
     */
    fun clearSession() = prefs.edit().clear().apply()

    /**
     * The login is trimmed but the password is sent verbatim, and no token is attached.
     */
    suspend fun register(login: String, password: String): AuthSession =
        request("/auth/register", "POST", JsonObject().apply {
            addProperty("login", login.trim())
            addProperty("password", password)
        }, AuthSession::class.java, false)

    suspend fun login(login: String, password: String): AuthSession =
        request("/auth/login", "POST", JsonObject().apply {
            addProperty("login", login.trim())
            addProperty("password", password)
        }, AuthSession::class.java, false)

    suspend fun getMe(): AuthSession = request("/me", "GET", null, AuthSession::class.java, true)

    /**
     * Device IDs are trimmed and uppercased, so " ab12 " is sent as "AB12". A blank name falls
     * back to a default label.
     */
    suspend fun bindBoiler(deviceId: String, pin: String, name: String): BoilersUpdateResponse =
        request("/boilers/bind", "POST", JsonObject().apply {
            addProperty("device_id", deviceId.trim().uppercase())
            addProperty("pin", pin.trim())
            addProperty("name", name.trim().ifBlank { "Дом" })
        }, BoilersUpdateResponse::class.java, true)

    suspend fun renameBoiler(deviceId: String, newName: String): BoilersUpdateResponse {
        // The ID becomes a path segment, so it is encoded. URLEncoder uses form encoding, so a
        // space becomes "+".
        val encodedId = URLEncoder.encode(deviceId.trim(), "UTF-8")
        return request(
            path = "/boilers/$encodedId",
            method = "PATCH",
            jsonBody = JsonObject().apply { addProperty("name", newName.trim()) },
            responseClass = BoilersUpdateResponse::class.java,
            useAuth = true,
        )
    }

    suspend fun unbindBoiler(deviceId: String): BoilersUpdateResponse =
        request(
            path = "/boilers/" + URLEncoder.encode(deviceId.trim(), "UTF-8"),
            method = "DELETE",
            jsonBody = null,
            responseClass = BoilersUpdateResponse::class.java,
            useAuth = true,
        )

    /**
     * Returns the parsed body of a 2xx response. It throws ApiException for a missing token, an
     * error status, or a body that Gson maps to null. Connection IO exceptions propagate
     * unchanged.
     */
    private suspend fun <T> request(
        path: String,
        method: String,
        jsonBody: JsonObject?,
        responseClass: Class<T>,
        useAuth: Boolean,
    ): T = withContext(Dispatchers.IO) {
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            if (useAuth) {
                // Fails before any network traffic when no token is stored, reporting 401.
                val token = savedToken ?: throw ApiException("Требуется вход в аккаунт", 401)
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            // HttpURLConnection rejects "PATCH" in setRequestMethod, so the request starts as POST
            // with an override header. The private method field is then overwritten by reflection.
            // If that throws, the request stays a POST carrying the header.
            if (method == "PATCH") {
                connection.requestMethod = "POST"
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
                // HttpURLConnection выполняет локальную валидацию реального метода.
                try {
                    val field = HttpURLConnection::class.java.getDeclaredField("method")
                    field.isAccessible = true
                    field.set(connection, "PATCH")
                } catch (_: Exception) {
                }
            } else {
                connection.requestMethod = method
            }
            // The body must be written only after the method and all headers are set, because
            // writing starts the request.
            if (jsonBody != null) {
                connection.doOutput = true
                val bytes = gson.toJson(jsonBody).toByteArray(StandardCharsets.UTF_8)
                connection.outputStream.use { it.write(bytes); it.flush() }
            }
            val code = connection.responseCode
            // For non-2xx codes the body comes from errorStream, which may be null. In that case
            // orEmpty yields "".
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // A JSON "detail" string becomes the message. Empty, non-JSON or detail-less
                // bodies get generic text including the code, e.g. 500.
                val message = try {
                    val json = gson.fromJson(text, JsonObject::class.java)
                    if (json != null && json.has("detail")) json.get("detail").asString else "Ошибка сервера ($code)"
                } catch (_: Exception) { "Ошибка сервера ($code)" }
                throw ApiException(message, code)
            }
            // An empty 2xx body makes Gson return null, which is reported as an invalid response.
            gson.fromJson(text, responseClass) ?: throw ApiException("Некорректный ответ сервера", code)
        } finally {
            // Runs on every path, including thrown exceptions.
            connection.disconnect()
        }
    }
}
