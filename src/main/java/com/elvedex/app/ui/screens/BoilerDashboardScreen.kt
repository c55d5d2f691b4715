/*
 * Draws one boiler control screen from the state a BoilerViewModel exposes, and sends every user
 * action back to that view model. BoilerDashboardScreen collects the UI state once and passes
 * plain values down to small stateless cards, so each card draws only from what it is given.
 * Commands go the other way through setTargetTemperature, setPower, resetError and connect. The
 * screen holds two pieces of local UI state. One is the settings-dialog flag, shared between the
 * top bar's settings button and the dialog block. The other is the temperature card's working copy
 * of the setpoint, which follows incoming telemetry.
 */
package com.elvedex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elvedex.app.data.model.BoilerUiState
import com.elvedex.app.ui.theme.AlertRed
import com.elvedex.app.ui.theme.FlameActive
import com.elvedex.app.ui.theme.FlameOrange
import com.elvedex.app.ui.theme.PressureGreen
import com.elvedex.app.ui.theme.PumpBlue
import kotlin.math.round

/**
 * Lays out the screen from top to bottom: optional broker and fault banners, the large temperature
 * readout, four status tiles in two rows, the setpoint control, and an info card with the power
 * button. Scaffold's inner padding is applied before verticalScroll, so the scrolling area starts
 * below the top bar. The settings dialog is composed after the Scaffold, so it sits above the
 * screen whenever its flag is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoilerDashboardScreen(viewModel: BoilerViewModel) {
    // Collects the view model's state with lifecycle awareness, so collection pauses while the
    // screen is below STARTED, and each new emission recomposes the readers below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Held with remember rather than rememberSaveable, so an open dialog closes after a
    // configuration change such as rotation. The MutableState itself is passed to TopBarActions so
    // that its settings button can open the dialog.
    val showSettingsDialog = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle(viewModel) },
                actions = { TopBarActions(uiState, showSettingsDialog) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Broker loss is checked separately from boiler faults, so both red banners can appear
            // at the same time.
            if (!uiState.isConnectedToBroker) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = AlertRed)
                ) {
                    ConnectionAlert(viewModel)
                }
            }

            // Only a positive error code counts as a fault; zero and negative codes show no
            // banner.
            if (uiState.telemetry.errorCode > 0) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = AlertRed)
                ) {
                    TelemetryAlert(viewModel, uiState)
                }
            }

            MainTemperatureCard(
                currentTemp = uiState.telemetry.currentTemp,
                targetTemp = uiState.telemetry.targetTemp,
                isFlameOn = uiState.telemetry.isFlameOn,
                isPowerOn = uiState.telemetry.isPowerOn
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // String.format uses the device's default locale, so a pressure of 1.46 renders as
                // "1,5 бар" under a Russian locale and "1.5 бар" under an English one.
                StatusCard(
                    modifier = Modifier.weight(1f),
                    title = "Давление",
                    value = String.format("%.1f бар", uiState.telemetry.pressureBar),
                    icon = Icons.Default.Speed,
                    iconColor = PressureGreen
                )
                StatusCard(
                    modifier = Modifier.weight(1f),
                    title = "Насос",
                    value = if (uiState.telemetry.isPumpOn) "Работает" else "Выкл",
                    icon = Icons.AutoMirrored.Filled.RotateRight,
                    iconColor = if (uiState.telemetry.isPumpOn) PumpBlue else Color.Gray
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                StatusCard(
                    modifier = Modifier.weight(1f),
                    title = "Горелка",
                    value = if (uiState.telemetry.isFlameOn) "Горит" else "Потушена",
                    icon = Icons.Default.LocalFireDepartment,
                    iconColor = if (uiState.telemetry.isFlameOn) FlameActive else Color.Gray
                )
                StatusCard(
                    modifier = Modifier.weight(1f),
                    title = "Статус котла",
                    value = if (uiState.telemetry.isPowerOn) "Включен" else "Ожидание",
                    icon = Icons.Default.PowerSettingsNew,
                    iconColor = if (uiState.telemetry.isPowerOn) Color.Green else Color.Gray
                )
            }

            // The card receives the reported setpoint and reports user changes through
            // onTempChange. It shows the new value without waiting for telemetry to confirm it.
            TargetTemperatureControlCard(
                targetTemp = uiState.telemetry.targetTemp,
                isPowerOn = uiState.telemetry.isPowerOn,
                onTempChange = { viewModel.setTargetTemperature(it) }
            )

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                BoilerInfoContent(viewModel, uiState)
            }
        }
    }

    // Set by the top bar's settings button and cleared by either dialog callback.
    if (showSettingsDialog.value) {
        // The dialog is seeded from the view model's current connection fields. On apply it
        // connects with the edited values and then hides itself; cancel only hides it.
        ConnectionSettingsDialog(
            initialHost = viewModel.brokerHost,
            port = viewModel.brokerPort,
            initialBoilerId = viewModel.boilerId,
            username = viewModel.brokerUsername,
            password = viewModel.brokerPassword,
            onDismiss = { showSettingsDialog.value = false },
            onApply = { host, port, id, user, pass ->
                viewModel.connect(host, port, id, user, pass)
                showSettingsDialog.value = false
            }
        )
    }
}

/**
 * Big readout card showing the flame state, the current temperature to one decimal, and the
 * setpoint truncated to whole degrees, e.g. a target of 64.8 shows "Уставка: 64°C". The current
 * temperature turns grey while the boiler is not powered, but the value is still shown.
 */
@Composable
fun MainTemperatureCard(
    currentTemp: Float,
    targetTemp: Float,
    isFlameOn: Boolean,
    isPowerOn: Boolean
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.LocalFireDepartment,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = if (isFlameOn) FlameActive else Color.Gray
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = if (isFlameOn) "Нагрев активен" else "Ожидание",
                    color = if (isFlameOn) FlameActive else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = String.format("%.1f°C", currentTemp),
                color = if (isPowerOn) MaterialTheme.colorScheme.onSurface else Color.Gray,
                fontSize = 56.sp,
                fontWeight = FontWeight.ExtraBold
            )

            Text(
                text = "Текущая температура теплоносителя",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Уставка: ${targetTemp.toInt()}°C",
                color = FlameOrange,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Setpoint editor kept within 30..80 °C, with minus and plus buttons and a slider. All controls
 * are disabled while the boiler is not powered. The slider's 49 steps over the 50-degree range
 * give 51 stops, one per whole degree.
 */
@Composable
fun TargetTemperatureControlCard(targetTemp: Float, isPowerOn: Boolean, onTempChange: (Float) -> Unit) {
    // The working copy is keyed on targetTemp, so it resets whenever a different setpoint arrives
    // from telemetry, even in the middle of a drag. Until then, local edits show immediately:
    // pressing plus at 60 shows 61 at once, and it stays 61 until telemetry reports another value.
    var localTemp by remember(targetTemp) { mutableFloatStateOf(targetTemp) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Регулировка температуры", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each press steps down one degree, clamps at 30 and sends the result immediately;
                // the button disables at the lower bound. A fractional setpoint such as 30.4 steps
                // to 29.4 and is clamped back to 30.
                FilledIconButton(
                    onClick = {
                        localTemp = (localTemp - 1f).coerceAtLeast(30f)
                        onTempChange(localTemp)
                    },
                    enabled = isPowerOn && localTemp > 30f
                ) {
                    Icon(Icons.Default.Remove, contentDescription = null)
                }
                // toInt truncates, so a fractional setpoint such as 64.8 displays as 64.
                Text(
                    text = "${localTemp.toInt()} °C",
                    color = FlameOrange,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                )
                // Mirrors the minus button: adds one degree, clamps at 80, sends the result, and
                // disables once 80 is reached.
                FilledIconButton(
                    onClick = {
                        localTemp = (localTemp + 1f).coerceAtMost(80f)
                        onTempChange(localTemp)
                    },
                    enabled = isPowerOn && localTemp < 80f
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // One step per degree; the new value is sent only when dragging ends
            Slider(
                value = localTemp,
                onValueChange = { localTemp = round(it) },
                enabled = isPowerOn,
                valueRange = 30f..80f,
                steps = 49,
                onValueChangeFinished = { onTempChange(localTemp) },
                colors = SliderDefaults.colors(
                    thumbColor = FlameOrange,
                    activeTrackColor = FlameOrange
                )
            )
            // These bound labels are fixed text and must be kept in line with the 30..80 range
            // used by the buttons and the slider.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Мин: 30°C", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                Text("Макс: 80°C", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Compact tile with an icon, a dimmed title and a bold value. The caller's modifier goes on the
 * Card, so rows can size tiles equally with weight.
 */
@Composable
fun StatusCard(modifier: Modifier = Modifier, title: String, value: String, icon: ImageVector, iconColor: Color) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = iconColor
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = value,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Pill-shaped status label: a rounded coloured background with an 8 dp round dot before white
 * text, so backgroundColor must contrast with white.
 */
@Composable
fun ConnectionBadge(backgroundColor: Color, dotColor: Color, text: String) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(dotColor)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Edits broker connection settings in local state and hands them to onApply only on confirm.
 * Cancelling or dismissing the dialog discards every edit.
 */
@Composable
fun ConnectionSettingsDialog(
    initialHost: String,
    port: Int,
    initialBoilerId: String,
    username: String = "elvedex",
    password: String = "BROKER_PASSWORD_PLACEHOLDER",
    onDismiss: () -> Unit,
    onApply: (String, Int, String, String, String) -> Unit
) {
    // remember has no keys, so each field is set from its argument once, when the dialog enters
    // composition. Later changes to the arguments are ignored while the dialog stays open.
    var host by remember { mutableStateOf(initialHost) }
    // The port is edited as text so the field can hold empty or partial input; it is parsed only
    // on confirm.
    var portText by remember { mutableStateOf(port.toString()) }
    var boilerId by remember { mutableStateOf(initialBoilerId) }
    var user by remember { mutableStateOf(username) }
    var pass by remember { mutableStateOf(password) }

    // On confirm, host, id, user and password are trimmed, and the port text is parsed. It falls
    // back to 1883, the standard MQTT port, when empty or not a number. A port typed as " 8883"
    // also falls back, because the port text is not trimmed before parsing.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                onApply(host.trim(), portText.toIntOrNull() ?: 1883, boilerId.trim(), user.trim(), pass.trim())
            }) { Text("Подключить") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text("Настройки подключения") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(value = host, onValueChange = { host = it }, label = { Text("Хост") }, singleLine = true)
                OutlinedTextField(value = portText, onValueChange = { portText = it }, label = { Text("Порт") }, singleLine = true)
                OutlinedTextField(value = boilerId, onValueChange = { boilerId = it }, label = { Text("ID котла") }, singleLine = true)
                OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text("Логин") }, singleLine = true)
                OutlinedTextField(value = pass, onValueChange = { pass = it }, label = { Text("Пароль") }, singleLine = true)
            }
        }
    )
}

/**
 * Two-line title: the fixed screen name above the boiler id, read directly from the view model.
 */
@Composable
fun TopBarTitle(viewModel: BoilerViewModel) {
    Column {
        Text("Управление котлом", fontWeight = FontWeight.Bold)
        Text(viewModel.boilerId, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Placed in the TopAppBar's actions row: the status badge first, then the settings button.
 */
@Composable
fun TopBarActions(uiState: BoilerUiState, showSettingsDialog: MutableState<Boolean>) {
    // The order of these checks matters. A lost broker connection takes priority over the boiler's
    // own online flag, so "Нет сервера" shows whatever isBoilerOnline says, and the green badge
    // needs both flags true.
    when {
        !uiState.isConnectedToBroker -> ConnectionBadge(AlertRed, Color.White, "Нет сервера")
        !uiState.isBoilerOnline -> ConnectionBadge(Color.DarkGray, Color.LightGray, "Котёл офлайн")
        else -> ConnectionBadge(PressureGreen, Color.White, "Котёл онлайн")
    }
    // Only sets the flag shared with BoilerDashboardScreen; the dialog itself is composed there.
    IconButton(onClick = { showSettingsDialog.value = true }) {
        Icon(Icons.Default.Settings, contentDescription = "Настройки")
    }
}

/**
 * Banner for a lost broker link; its button calls connect with no arguments.
 */
@Composable
fun ConnectionAlert(viewModel: BoilerViewModel) =
    AlertContent("Нет связи с брокером", "Переподключить") { viewModel.connect() }

/**
 * Fault banner that puts E before the code, e.g. errorCode 3 reads "Авария, код E3". Its button
 * asks the view model to reset the error.
 */
@Composable
fun TelemetryAlert(viewModel: BoilerViewModel, uiState: BoilerUiState) =
    AlertContent("Авария, код E${uiState.telemetry.errorCode}", "Сбросить ошибку") { viewModel.resetError() }

/**
 * Shared banner row. The text takes weight(1f), so a long message wraps instead of pushing the
 * action button off the card.
 */
@Composable
private fun AlertContent(text: String, action: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, color = Color.White, modifier = Modifier.weight(1f))
        TextButton(onClick = onClick) {
            Text(action, color = Color.White)
        }
    }
}

/**
 * Info card body: the boiler id, the state's connection status text, the uptime and a power
 * toggle.
 */
@Composable
fun BoilerInfoContent(viewModel: BoilerViewModel, uiState: BoilerUiState) {
    val uptime = uiState.telemetry.uptimeSec
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Котёл: ${viewModel.boilerId}", fontWeight = FontWeight.Bold)
        Text(uiState.connectionStatusText)
        // Splits uptime into hours and leftover minutes and drops the seconds. For an integral
        // uptime of 7384 s this gives 7384 / 3600 = 2 h and 7384 % 3600 / 60 = 184 / 60 = 3 min.
        Text("Время работы: ${uptime / 3600} ч ${uptime % 3600 / 60} мин", color = Color.Gray)
        // The toggle sends the opposite of the last reported power state. Its label follows
        // telemetry.isPowerOn rather than the click itself.
        Button(
            onClick = { viewModel.setPower(!uiState.telemetry.isPowerOn) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (uiState.telemetry.isPowerOn) "Выключить котёл" else "Включить котёл")
        }
    }
}
