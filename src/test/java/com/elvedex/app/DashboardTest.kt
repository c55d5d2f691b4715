/*
 * Drives MainActivity against the local broker while the test itself plays the boiler over MQTT. A
 * HiveMQ client publishes retained status and telemetry under boiler/<id>/ and collects the app's
 * commands from boiler/<id>/command into a queue. Each test publishes boiler state, polls the
 * Compose tree with waitFor until the expected text appears, then clicks or types. It checks the
 * command JSON the app sent by reading it from that queue through command. Retained messages
 * outlive a test on the broker, so clearRetained wipes them after each test.
 */
package com.elvedex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.elvedex.app.ui.screens.BoilerViewModel
import com.google.gson.JsonParser
import com.hivemq.client.mqtt.MqttClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** MainActivity against the mosquitto on 127.0.0.1:1883; the test plays the boiler with its own client. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Field initializers run before the rule launches the activity, so this client is connected
     * before the app subscribes.
     */
    private val boiler = MqttClient.builder().useMqttVersion3().serverHost("127.0.0.1").buildBlocking().apply { connect() }
    /**
     * Declared after boiler because initializers run in order and commandsOf uses it; the
     * subscription is acknowledged before the test body runs.
     */
    private val commands = commandsOf("boiler01")

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Asking the activity's own ViewModelProvider on each call returns the instance the screen is
     * using.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[BoilerViewModel::class.java]

    @After
    fun clearRetained() {
        // An empty retained payload deletes the retained message in MQTT, so the next test's app
        // does not start from this test's status or telemetry.
        listOf("boiler01/status", "boiler01/telemetry", "boiler02/telemetry").forEach { publish(it, "") }
        boiler.disconnect()
    }

    @Test
    fun startConnectsToTheBrokerOnThisMachine() {
        // Waiting for this text first means the app has settled on the broker before its settings
        // are read.
        waitFor("Котёл офлайн")
        assertEquals("127.0.0.1", viewModel.brokerHost)
        assertEquals("Котёл", rule.activity.getString(R.string.app_name))
        rule.activity.getDrawable(R.mipmap.ic_launcher_round)!!
        rule.onNodeWithText("Нет связи с брокером").assertDoesNotExist()
    }

    @Test
    fun telemetryAndStatusReachTheScreen() {
        publish("boiler01/status", "online")
        // 7260 seconds is 7200 + 60, which is why the uptime line below reads 2 h 1 min.
        publish("boiler01/telemetry", telemetry(current = 61.5, pump = true, uptime = 7260))
        waitFor("61.5°C")
        listOf("Уставка: 45°C", "1.8 бар", "Работает", "Горит", "Работает в норме", "Котёл онлайн", "Время работы: 2 ч 1 мин")
            .forEach { rule.onNodeWithText(it).assertExists() }
        publish("boiler01/status", "offline")
        waitFor("Котёл не в сети")
        rule.onNodeWithText("Котёл офлайн").assertExists()
    }

    @Test
    fun statusTextFollowsItsOrderAndJunkTelemetryIsIgnored() {
        // The error telemetry is already retained when the status flips, so the offline text must
        // win over the error text until status is online again.
        publish("boiler01/telemetry", telemetry(error = 5))
        publish("boiler01/status", "offline")
        waitFor("Котёл не в сети")
        publish("boiler01/status", "online")
        waitFor("Ошибка котла: E5")
        // A negative error code counts as no error: the normal text returns and no reset button is
        // shown.
        publish("boiler01/telemetry", telemetry(current = 50.0, error = -2))
        waitFor("Работает в норме")
        rule.onNodeWithText("Сбросить ошибку").assertDoesNotExist()
        // The one-second pause lets the bad payload arrive; the last good reading must still be on
        // screen.
        publish("boiler01/telemetry", "not json")
        Thread.sleep(1000)
        rule.onNodeWithText("50.0°C").assertExists()
    }

    @Test
    fun reconnectUsesTheLastSettingsAndNothingIsSentWhileTheBrokerIsDown() {
        waitFor("Котёл офлайн")
        rule.onNodeWithContentDescription("Настройки").performClick()
        // Port 0 asks the OS for a free port, and the socket is closed at once, so nothing listens
        // there and the connection fails.
        field("Порт").performTextReplacement("${ServerSocket(0).use { it.localPort }}")
        rule.onNodeWithText("Подключить").performClick()
        waitFor("Нет связи с брокером")
        rule.onNodeWithText("Нет связи с сервером").assertExists()
        rule.onNodeWithText("Нет сервера").assertExists()
        targetButtons().second.performScrollTo().performClick()

        // Only a new connect() can reach 1883: the failed client keeps retrying the dead port.
        viewModel.brokerPort = 1883
        rule.onNodeWithText("Переподключить").performScrollTo().performClick()
        waitFor("Котёл офлайн")
        // poll() without a timeout returns at once, so this pause gives any command queued during
        // the outage time to be delivered first.
        Thread.sleep(5000)
        assertNull(commands.poll())
        targetButtons().second.performScrollTo().performClick()
        assertEquals(47.0, command(commands, "target_temp").asDouble, 0.0)
        rule.onNodeWithText("Нет связи с брокером").assertDoesNotExist()
    }

    @Test
    fun settingsDialogReconnectsWithItsValuesAndCancelChangesNothing() {
        waitFor("Котёл офлайн")
        rule.onNodeWithContentDescription("Настройки").performClick()
        field("Хост").performTextReplacement("localhost")
        rule.onNodeWithText("Отмена").performClick()
        rule.onNodeWithContentDescription("Настройки").performClick()
        field("127.0.0.1").assertExists()
        // The padded ID and the non-numeric port check that the ID is trimmed and an unparsable
        // port leaves 1883 in place.
        field("ID котла").performTextReplacement(" boiler02 ")
        field("Порт").performTextReplacement("port")
        field("Логин").performTextReplacement("tester")
        rule.onNodeWithText("Подключить").performClick()
        // connect runs asynchronously, so the test waits for the ViewModel to take the new ID.
        rule.waitUntil(10_000) { viewModel.boilerId == "boiler02" }
        assertEquals(listOf<Any>("127.0.0.1", 1883, "tester"), with(viewModel) { listOf(brokerHost, brokerPort, brokerUsername) })
        publish("boiler02/telemetry", telemetry(current = 33.0))
        waitFor("33.0°C")
        // Subscribing only now, after the switch, catches the power command sent to boiler02.
        val boiler02 = commandsOf("boiler02")
        rule.onNodeWithText("Выключить котёл").performScrollTo().performClick()
        assertEquals(false, command(boiler02, "power").asBoolean)

        // Boilers switched while the broker is down: when it is back, boiler01's client stays out.
        val port = ServerSocket(0).use { it.localPort }
        // The second connect gives no port, so it keeps the dead one; the broker started on that
        // port afterwards lets the pending connection succeed.
        viewModel.connect(port = port, id = "boiler01")
        waitFor("Нет связи с брокером")
        viewModel.connect(id = "boiler02")
        val broker = ProcessBuilder("mosquitto", "-p", "$port").start()
        waitFor("Котёл офлайн")
        // The pause gives the app time to subscribe before boiler01 telemetry is published; 99.0
        // must never show, since only boiler02 is followed.
        Thread.sleep(5000)
        ProcessBuilder("mosquitto_pub", "-p", "$port", "-t", "boiler/boiler01/telemetry", "-m", telemetry(current = 99.0)).start().waitFor()
        Thread.sleep(1000)
        broker.destroy()
        rule.onNodeWithText("99.0°C").assertDoesNotExist()
    }

    @Test
    fun targetButtonsAndSliderSendTheTarget() {
        // Default telemetry has target 45, so plus, minus, minus send 46, 45, 44 in that order.
        publish("boiler01/telemetry", telemetry())
        waitFor("Котёл онлайн")
        val (minus, plus) = targetButtons()
        plus.performScrollTo().performClick()
        minus.performClick()
        minus.performClick()
        listOf(46.0, 45.0, 44.0).forEach { assertEquals(it, command(commands, "target_temp").asDouble, 0.0) }
        // Dragging to the right edge must send a whole-number target above 70, and the label must
        // show that same value.
        slider().performScrollTo().performTouchInput { down(center); moveTo(centerRight); up() }
        val sent = command(commands, "target_temp").asDouble
        assertTrue(sent > 70 && sent % 1 == 0.0)
        rule.onNodeWithText("${sent.toInt()} °C").assertExists()
    }

    @Test
    fun targetButtonsStopAtTheBoundsAndWhileTheBoilerIsOff() {
        // At 80 only the lower button works and at 30 only the upper; with power off, both buttons
        // and the slider are disabled.
        publish("boiler01/telemetry", telemetry(target = 80.0))
        waitFor("80 °C")
        targetButtons().first.assertIsEnabled()
        targetButtons().second.assertIsNotEnabled()
        publish("boiler01/telemetry", telemetry(target = 30.0))
        waitFor("30 °C")
        targetButtons().first.assertIsNotEnabled()
        targetButtons().second.assertIsEnabled()
        publish("boiler01/telemetry", telemetry(power = false))
        waitFor("Включить котёл")
        targetButtons().first.assertIsNotEnabled()
        targetButtons().second.assertIsNotEnabled()
        slider().assertIsNotEnabled()
    }

    @Test
    fun powerControlAsksForTheOppositeState() {
        publish("boiler01/telemetry", telemetry())
        waitFor("Выключить котёл")
        rule.onNodeWithText("Выключить котёл").performScrollTo().performClick()
        assertEquals(false, command(commands, "power").asBoolean)
        publish("boiler01/telemetry", telemetry(power = false))
        waitFor("Включить котёл")
        rule.onNodeWithText("Включить котёл").performScrollTo().performClick()
        assertEquals(true, command(commands, "power").asBoolean)
    }

    @Test
    fun boilerErrorShowsAnAlertWithAReset() {
        publish("boiler01/status", "online")
        publish("boiler01/telemetry", telemetry(error = 3))
        waitFor("Авария, код E3")
        rule.onNodeWithText("Ошибка котла: E3").assertExists()
        rule.onNodeWithText("Сбросить ошибку").performClick()
        assertEquals(true, command(commands, "reset_error").asBoolean)
    }

    /**
     * The clickable siblings of the heading are taken in tree order, first the decrease button,
     * then the increase button.
     */
    private fun targetButtons() =
        rule.onNodeWithText("Регулировка температуры").onParent().onChildren().filter(hasClickAction()).let { it[0] to it[1] }

    /**
     * The slider is found as the node exposing SetProgress.
     */
    private fun slider() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))

    private fun field(text: String) = rule.onNode(hasText(text) and hasSetTextAction())

    /**
     * Polls the merged tree for up to 10 seconds and throws on timeout.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Retained, so the app gets the message even if it subscribes after the publish.
     */
    private fun publish(topic: String, payload: String) =
        boiler.publishWith().topic("boiler/$topic").payload(payload.toByteArray()).retain(true).send()

    /**
     * Takes the next command in arrival order, waiting up to 10 seconds, and returns one field of
     * its JSON.
     */
    private fun command(queue: BlockingQueue<String>, key: String) =
        JsonParser.parseString(queue.poll(10, TimeUnit.SECONDS)).asJsonObject[key]

    /**
     * Goes through the async view so messages land in the queue from the client's callback; get()
     * waits for the subscribe to finish.
     */
    private fun commandsOf(id: String) = LinkedBlockingQueue<String>().also { queue ->
        boiler.toAsync().subscribeWith().topicFilter("boiler/$id/command").callback { queue.add(String(it.payloadAsBytes)) }.send().get()
    }

    /**
     * Pressure 1.8 and flame true are fixed here, which is why every test may expect the 1.8 bar
     * and flame-on texts.
     */
    private fun telemetry(current: Double = 40.0, target: Double = 45.0, pump: Boolean = false, power: Boolean = true, error: Int = 0, uptime: Long = 0) =
        """{"current_temp": $current, "target_temp": $target, "pressure": 1.8, "flame": true, "pump": $pump, "power": $power, "error_code": $error, "uptime_sec": $uptime}"""
}
