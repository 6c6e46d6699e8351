/*
 * Renders a login gate in Compose that admits the user only after an access token is accepted, or
 * after a guest token is obtained when guest access is offered. All screen state lives in
 * remembered variables inside LoginGateScreen. The helper functions below get that state only as
 * setter lambdas, and background tasks call those setters to report their results. Submitting a
 * token hides the keyboard, shows a spinner and starts ValidateTokenTask, which receives setters
 * for the error, the loading flag, limitInfo and pendingMessage. A non-null limitInfo opens a
 * device-limit dialog that lists the active devices. From it the user can revoke one device or
 * retry, and both paths resubmit whatever pendingMessage holds.
 */
package de.melsatro.sentinel.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PhonelinkSetup
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.sync.ServerConfig
import de.melsatro.sentinel.ui.components.SentinelConfirmDialog
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * onLoginSuccess is passed on to every token submission. The guest flow also calls it directly
 * once the server answers with status "ok" and the session has been saved.
 */
@Composable
fun LoginGateScreen(
    onLoginSuccess: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    var tokenInput by remember { mutableStateOf("") }
    // While true, this disables the text field, the login button and the guest button, and shows
    // the spinner row. Every submission path sets it to true before starting its background work.
    var isLoading by remember { mutableStateOf(false) }
    // Only shown inside the spinner row, so its value matters only while isLoading is true.
    var progressMessage by remember { mutableStateOf("") }
    // Null hides the error row. Typing, pasting and every new submission reset it to null.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Starts false, so the guest button stays hidden until GuestStatusTask reports true through
    // its callback. If the check never reports, the button never appears.
    var isGuestAccessEnabled by remember { mutableStateOf(false) }

    // Limit related states
    var limitInfo: JSONObject? by remember { mutableStateOf<JSONObject?>(null) }
    // Whatever is stored here through setPendingMessage becomes the token input for the retry
    // button and for the automatic retry after a successful revoke. It is also passed to
    // revokeDeviceAsync alongside the device id.
    var pendingMessage by remember { mutableStateOf("") }

    // Keyed on Unit, this runs once when the screen enters composition and not on recompositions.
    // The guest status is therefore fetched once per visit to the screen.
    LaunchedEffect(Unit) {
        GuestStatusTask(context) { isGuestAccessEnabled = it }.execute()
    }

    // systemBarsPadding is applied before the 24dp padding, so the content first clears the status
    // and navigation bars and is then inset further.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Vertical scrolling keeps the whole form reachable when the screen is too short, while
        // Arrangement.Center centers it when there is spare room.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Surface(
                modifier = Modifier.size(80.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                content = ScreenSlots.LoginGateScreenSlots.boxShieldLambda,
            )

            Spacer(Modifier.height(16.dp))

            Text(
                text = stringResource(R.string.login_title),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )

            Text(
                text = stringResource(R.string.login_subtitle),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 2.dp),
            )

            Spacer(Modifier.height(28.dp))

            val cardShape = RoundedCornerShape(20.dp)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = cardShape,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(22.dp),
                ) {
                    Text(
                        text = stringResource(R.string.login_welcome),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )

                    Spacer(Modifier.height(6.dp))

                    Text(
                        text = stringResource(R.string.login_desc),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        lineHeight = 18.sp,
                    )

                    Spacer(Modifier.height(20.dp))

                    // onValueChange stores the raw text, and sanitizing happens only at
                    // submission. The Done action on the keyboard calls validateAndSubmitToken
                    // with exactly the same arguments as the login button, so the two calls have
                    // to be changed together.
                    OutlinedTextField(
                        value = tokenInput,
                        onValueChange = {
                            tokenInput = it
                            errorMessage = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading,
                        label = { Text(stringResource(R.string.login_token_label)) },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Outlined.Key,
                                contentDescription = null,
                            )
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                validateAndSubmitToken(
                                    context = context,
                                    controller = keyboardController,
                                    tokenInput = tokenInput,
                                    onLoginSuccess = onLoginSuccess,
                                    setError = { errorMessage = it },
                                    setLoading = { isLoading = it },
                                    setProgressMessage = { progressMessage = it },
                                    setLimitInfo = { limitInfo = it },
                                    setPendingMessage = { pendingMessage = it },
                                )
                            },
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                        ),
                        trailingIcon = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Pasting reads the clipboard text. Null or empty clipboard
                                // content leaves the field and the error untouched. Otherwise the
                                // field is replaced with the sanitized text, whereas typed text is
                                // stored unsanitized.
                                IconButton(
                                    onClick = {
                                        val clipText = clipboardManager.getText()?.text
                                        if (!clipText.isNullOrEmpty()) {
                                            tokenInput = SessionManager.sanitizeToken(clipText)
                                            errorMessage = null
                                        }
                                    },
                                ) {
                                    Icon(
                                        imageVector = Icons.Outlined.ContentPaste,
                                        contentDescription = null,
                                    )
                                }
                            }
                        },
                    )

                    // When errorMessage turns null, the row still renders during its exit
                    // animation. The `?: ""` fallback lets it draw an empty text at that point
                    // instead of failing.
                    AnimatedVisibility(visible = errorMessage != null) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Warning,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.error,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = errorMessage ?: "",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    // Shows the spinner and progressMessage for as long as a submission or guest
                    // request is running.
                    AnimatedVisibility(visible = isLoading) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = MaterialTheme.colorScheme.primary,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                text = progressMessage,
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    Spacer(Modifier.height(20.dp))

                    // Same call as the keyboard Done action. Because the button is disabled while
                    // isLoading is true, a second submission cannot start from here while one is
                    // running.
                    Button(
                        onClick = {
                            validateAndSubmitToken(
                                context = context,
                                controller = keyboardController,
                                tokenInput = tokenInput,
                                onLoginSuccess = onLoginSuccess,
                                setError = { errorMessage = it },
                                setLoading = { isLoading = it },
                                setProgressMessage = { progressMessage = it },
                                setLimitInfo = { limitInfo = it },
                                setPendingMessage = { pendingMessage = it },
                            )
                        },
                        enabled = !isLoading,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.background,
                        ),
                    ) {
                        Text(
                            text = stringResource(R.string.btn_login),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }

                    // The guest request gets no limitInfo or pendingMessage setters, so the guest
                    // path can never open the device-limit dialog.
                    AnimatedVisibility(visible = isGuestAccessEnabled) {
                        Column {
                            Spacer(Modifier.height(10.dp))
                            OutlinedButton(
                                onClick = {
                                    requestGuestAccess(
                                        controller = keyboardController,
                                        context = context,
                                        setLoading = { isLoading = it },
                                        setProgressMessage = { progressMessage = it },
                                        setError = { errorMessage = it },
                                        onLoginSuccess = onLoginSuccess,
                                    )
                                },
                                enabled = !isLoading,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 44.dp),
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                Text(
                                    text = stringResource(R.string.login_guest_btn),
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }

                    // --- Consent notice ---
                    Spacer(Modifier.height(16.dp))
                    // A consent line with two tappable links. Each link builds its URL from the
                    // current server URL each time it is tapped.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = stringResource(R.string.login_consent_notice),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                            style = MaterialTheme.typography.labelSmall,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(2.dp))
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = stringResource(R.string.login_consent_privacy),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                fontSize = 11.sp,
                                modifier = Modifier
                                    .clickable {
                                        // Opens "<serverUrl>/privacy" with ACTION_VIEW. Any
                                        // exception, such as no installed app able to handle the
                                        // intent, is caught and discarded, so the tap then does
                                        // nothing.
                                        try {
                                            val serverUrl = de.melsatro.sentinel.sync.ServerConfig.getServerUrl(context)
                                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$serverUrl/privacy"))
                                            context.startActivity(intent)
                                        } catch (e: Exception) {}
                                    }
                                    .padding(horizontal = 4.dp, vertical = 2.dp)
                            )
                            Text(
                                text = stringResource(R.string.login_consent_and),
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                                style = MaterialTheme.typography.labelSmall,
                                fontSize = 11.sp
                            )
                            Text(
                                text = stringResource(R.string.login_consent_imprint),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                fontSize = 11.sp,
                                modifier = Modifier
                                    .clickable {
                                        // Same pattern as the privacy link, with the "/imprint"
                                        // path.
                                        try {
                                            val serverUrl = de.melsatro.sentinel.sync.ServerConfig.getServerUrl(context)
                                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$serverUrl/imprint"))
                                            context.startActivity(intent)
                                        } catch (e: Exception) {}
                                    }
                                    .padding(horizontal = 4.dp, vertical = 2.dp)
                            )
                        }
                    }
                }
            }
        }
    }

    // The delegated state is copied into a local val so that Kotlin can smart-cast it to non-null
    // inside the if block.
    val limitData = limitInfo
    if (limitData != null) {
        // optInt falls back to 1 when "max_devices" is missing or cannot be read as an int.
        val maxDevices = limitData.optInt("max_devices", 1)
        // A missing "active_devices" array leaves the list empty. The dialog title then shows 0
        // against the maximum and no device rows are drawn.
        val activeDevicesArray = limitData.optJSONArray("active_devices")
        val activeDevices = mutableListOf<JSONObject>()
        if (activeDevicesArray != null) {
            for (i in 0 until activeDevicesArray.length()) {
                activeDevices.add(activeDevicesArray.getJSONObject(i))
            }
        }

        // These states are remembered inside the if block, so they leave composition whenever
        // limitInfo becomes null. Each reopening of the dialog starts with no device selected and
        // isRevoking false.
        var deviceToRevoke by remember { mutableStateOf<JSONObject?>(null) }
        var isRevoking by remember { mutableStateOf(false) }

        // Confirmation dialog before disconnecting a device
        val deviceToDisconnect = deviceToRevoke
        // The confirmation dialog is composed over the limit dialog only while a device has been
        // picked through its disconnect button.
        if (deviceToDisconnect != null) {
            // deviceId defaults to an empty string. The displayed name falls back first to the
            // device id when "device_name" is missing, and then to the literal placeholder when
            // the result is empty.
            val deviceId = deviceToDisconnect.optString("device_id", "")
            val deviceName = deviceToDisconnect.optString("device_name", deviceId).ifEmpty { "Gerät" }
            // Confirming sets isRevoking, which disables every disconnect button. It then calls
            // revokeDeviceAsync with the device id and pendingMessage. The callback clears
            // isRevoking and the selection before branching, so the confirmation dialog closes
            // whatever the outcome.
            SentinelConfirmDialog(
                title = "⚠️ Gerät wirklich trennen?",
                text = "Möchtest du das Gerät '$deviceName' wirklich vom Zugangstoken abmelden? Der frei gewordene Platz kann anschließend für ein neues Gerät verwendet werden.",
                confirmText = "Ja, Gerät trennen",
                dismissText = "Abbrechen",
                onConfirm = {
                    isRevoking = true
                    SessionManager.revokeDeviceAsync(context, deviceId, pendingMessage) { success, msg ->
                        isRevoking = false
                        // The selection is cleared before the branch, so both success and failure
                        // close the confirmation dialog.
                        deviceToRevoke = null
                        if (success) {
                            Toast.makeText(context, "Gerät '$deviceName' wurde getrennt.", Toast.LENGTH_SHORT).show()
                            // limitInfo is cleared before the retry starts. The old dialog closes
                            // immediately, and any new limit response from the retry reopens it
                            // with fresh data through setLimitInfo.
                            limitInfo = null // Dismiss modal
                            // Retry login automatically
                            validateAndSubmitToken(
                                context = context,
                                controller = keyboardController,
                                tokenInput = pendingMessage, // Retry with cached token
                                onLoginSuccess = onLoginSuccess,
                                setError = { errorMessage = it },
                                setLoading = { isLoading = it },
                                setProgressMessage = { progressMessage = it },
                                setLimitInfo = { limitInfo = it },
                                setPendingMessage = { pendingMessage = it },
                            )
                        } else {
                            // On failure, limitInfo is left unchanged, so the limit dialog stays
                            // open and the user can pick a device again. The message passed by the
                            // callback is shown in a long toast.
                            Toast.makeText(context, "Abmeldung fehlgeschlagen: $msg", Toast.LENGTH_LONG).show()
                        }
                    }
                },
                onDismiss = { deviceToRevoke = null },
                isDestructive = true
            )
        }

        // Dismissing by tapping outside or pressing back, and the Close button, both clear
        // limitInfo without retrying. The Retry button clears it and then resubmits
        // pendingMessage, just like the automatic retry after a revoke.
        AlertDialog(
            onDismissRequest = { limitInfo = null },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Outlined.PhonelinkSetup,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.error,
                        modifier = Modifier.size(22.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Shows the number of listed devices against the allowed maximum. For example,
                    // three entries with max_devices 2 read "(3 / 2)".
                    Text(
                        text = "📱 Geräte-Limit erreicht (${activeDevices.size} / $maxDevices)",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "Dieser Zugangstoken ist auf maximal $maxDevices Gerät(e) gleichzeitig zugelassen. Melde ein altes Gerät ab, um sich mit dem neuen Gerät anzumelden:",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        fontSize = 11.5.sp
                    )

                    if (activeDevices.isNotEmpty()) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // One card per entry of active_devices, in the order the server sent
                            // them.
                            activeDevices.forEach { dev ->
                                val name = dev.optString("device_name", "Gerät").ifEmpty { "Gerät" }
                                // Lowercased so that the substring checks below ignore case. A
                                // missing platform counts as "android".
                                val platform = dev.optString("platform", "android").lowercase()
                                val lastSeen = dev.optString("last_seen", "")

                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(12.dp),
                                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Row(
                                            modifier = Modifier.weight(1f),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            val platformLower = platform
                                            // Any platform containing "desktop", "windows" or
                                            // "mac" gets the computer icon, and everything else
                                            // gets the phone icon. For example, "Windows 11"
                                            // becomes "windows 11" and matches. The guest
                                            // payload's "Android 14" becomes "android 14" and
                                            // shows a phone.
                                            val isDesktop = platformLower.contains("desktop") || platformLower.contains("windows") || platformLower.contains("mac")
                                            Icon(
                                                imageVector = if (isDesktop) Icons.Outlined.Computer else Icons.Outlined.PhoneAndroid,
                                                contentDescription = null,
                                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                                modifier = Modifier.size(18.dp)
                                            )
                                            Spacer(Modifier.width(8.dp))
                                            Column {
                                                Text(
                                                    text = name,
                                                    color = MaterialTheme.colorScheme.onSurface,
                                                    style = MaterialTheme.typography.bodyMedium,
                                                    fontWeight = FontWeight.Bold,
                                                    fontSize = 12.sp,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis
                                                )
                                                // A missing or blank "last_seen" omits the line
                                                // entirely.
                                                if (lastSeen.isNotBlank()) {
                                                    // For a value of the form yyyy-MM-ddTHH:mm:ss…, the
                                                    // first 16 characters keep the date and minutes and
                                                    // drop the rest, and the T becomes a space. A value
                                                    // shorter than 16 characters makes substring throw,
                                                    // and the catch then shows the raw value.
                                                    val shortSeen = try {
                                                        lastSeen.substring(0, 16).replace("T", " ")
                                                    } catch (e: Exception) {
                                                        lastSeen
                                                    }
                                                    Text(
                                                        text = "Zuletzt aktiv: $shortSeen",
                                                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                                                        style = MaterialTheme.typography.labelSmall,
                                                        fontSize = 10.sp
                                                    )
                                                }
                                            }
                                        }
                                        // Only records which device was picked; the confirmation
                                        // dialog performs the revoke. It is disabled while
                                        // isRevoking is true, so a second revoke cannot start
                                        // while one is running.
                                        OutlinedButton(
                                            onClick = { deviceToRevoke = dev },
                                            enabled = !isRevoking,
                                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                            content = ScreenSlots.LoginGateScreenSlots.disconnectRowLambda
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        limitInfo = null
                        validateAndSubmitToken(
                            context = context,
                            controller = keyboardController,
                            tokenInput = pendingMessage,
                            onLoginSuccess = onLoginSuccess,
                            setError = { errorMessage = it },
                            setLoading = { isLoading = it },
                            setProgressMessage = { progressMessage = it },
                            setLimitInfo = { limitInfo = it },
                            setPendingMessage = { pendingMessage = it },
                        )
                    },
                    content = ScreenSlots.LoginGateScreenSlots.retryButtonLambda
                )
            },
            dismissButton = {
                OutlinedButton(onClick = { limitInfo = null }, content = ScreenSlots.LoginGateScreenSlots.closeButtonLambda)
            },
            containerColor = MaterialTheme.colorScheme.surface,
            shape = RoundedCornerShape(20.dp)
        )
    }
}

/**
 * Shared by the keyboard Done action, the login button, the limit dialog's Retry button and the
 * automatic retry after a successful revoke. An input that sanitizes to empty only sets an error
 * and returns, without touching the loading state or the network. Otherwise it prepares the UI and
 * hands the result handling to ValidateTokenTask.
 */
private fun validateAndSubmitToken(
    context: android.content.Context,
    controller: SoftwareKeyboardController?,
    tokenInput: String,
    onLoginSuccess: () -> Unit,
    setError: (String?) -> Unit,
    setLoading: (Boolean) -> Unit,
    setProgressMessage: (String) -> Unit,
    setLimitInfo: (JSONObject?) -> Unit,
    setPendingMessage: (String) -> Unit,
) {
    // Sanitizing happens here rather than in the callers, so typed, pasted and retried tokens
    // (from pendingMessage) all pass through the same cleanup.
    val token = SessionManager.sanitizeToken(tokenInput)
    if (token.isEmpty()) {
        setError(context.getString(R.string.login_error_empty))
        return
    }

    // The keyboard controller can be null, in which case hiding is skipped and the submission goes
    // ahead anyway.
    controller?.hide()
    setLoading(true)
    setProgressMessage(context.getString(R.string.login_verifying))
    // The previous error is cleared only after loading is switched on, so the error row and the
    // spinner row swap in a single recomposition.
    setError(null)

    // The task receives the error, loading, limitInfo and pendingMessage setters but not
    // setProgressMessage. The verifying text set above therefore stays until loading ends.
    ValidateTokenTask(
        context = context,
        token = token,
        onLoginSuccess = onLoginSuccess,
        setLoading = setLoading,
        setLimitInfo = setLimitInfo,
        setPendingMessage = setPendingMessage,
        setError = setError,
    ).execute()
}

/**
 * Prepares the UI in the same order as validateAndSubmitToken. It then runs an AsyncTask that
 * POSTs this device's details to the guest token endpoint. On a reply whose status is "ok", it
 * saves the session and calls onLoginSuccess. Otherwise it maps the HTTP status to an error
 * message.
 */
private fun requestGuestAccess(
    controller: SoftwareKeyboardController?,
    context: android.content.Context,
    setLoading: (Boolean) -> Unit,
    setProgressMessage: (String) -> Unit,
    setError: (String?) -> Unit,
    onLoginSuccess: () -> Unit,
) {
    controller?.hide()
    setLoading(true)
    setProgressMessage(context.getString(R.string.login_guest_requesting))
    setError(null)

    object : AsyncTask<Void, Void, JSONObject?>() {
        // Stays 0 when the request fails before a response code is read, for example when the
        // connection cannot be made. Zero falls into the generic connection error below.
        private var httpStatus: Int = 0

        // Runs on a background thread and returns the parsed reply. It returns null when there is
        // no readable body or when anything throws.
        override fun doInBackground(vararg params: Void?): JSONObject? {
            var connection: HttpURLConnection? = null
            return try {
                val baseUrl = ServerConfig.getServerUrl(context)
                val endpoint = URL("$baseUrl/api/security/guest/token")
                // Both connect and read time out after 8000 ms. doOutput must be true for the POST
                // body to be written.
                connection = (endpoint.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }

                // device_id is built only from the model and build ID, so devices sharing both
                // send the same value. For example, model "Pixel 7" with ID "ABC" gives "Pixel
                // 7_ABC", and the platform becomes "Android " plus the release, such as "Android
                // 14".
                val payload = JSONObject().apply {
                    put("device_id", Build.MODEL + "_" + Build.ID)
                    put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
                    put("platform", "Android " + Build.VERSION.RELEASE)
                }

                // The body is written as UTF-8 and the stream is closed before responseCode is
                // read. Reading the code is what waits for the server's reply.
                val outputStream = connection.outputStream
                outputStream.write(payload.toString().toByteArray(Charset.forName("UTF-8")))
                outputStream.flush()
                outputStream.close()

                // Statuses 200–399 are read from inputStream and all others from errorStream. A
                // null stream returns null, which leaves httpStatus set for the error mapping.
                httpStatus = connection.responseCode
                val stream = (if (httpStatus in 200..399) connection.inputStream else connection.errorStream)
                    ?: return null

                // Lines are joined without separators, which does not affect JSON parsing. A body
                // that is not a JSON object makes the constructor throw, the catch below turns
                // that into null, and `use` closes the reader either way.
                BufferedReader(InputStreamReader(stream)).use { reader ->
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    JSONObject(response.toString())
                }
            } catch (e: Exception) {
                null
            } finally {
                connection?.disconnect()
            }
        }

        // Runs on the main thread, so the state setters can be called here. Loading is switched
        // off first on every outcome. Success requires the exact, case-sensitive status "ok", so a
        // 200 reply without it falls through to the generic connection message.
        override fun onPostExecute(result: JSONObject?) {
            setLoading(false)
            if (result != null && "ok" == result.optString("status")) {
                // Missing fields fall back to defaults: an empty token, a default client name and
                // the role "guest".
                val token = result.optString("token", "")
                val clientName = result.optString("client_name", "Gast-Zugang")
                val role = result.optString("user_role", "guest")
                val permissions = result.optJSONObject("permissions")
                val engagement = result.optJSONObject("engagement")
                // The nested engagement.id is preferred when present and non-empty. Otherwise the
                // top-level engagement_id is used, or an empty string. For example,
                // {"engagement":{"id":""},"engagement_id":"e1"} yields "e1".
                val engagementId = engagement?.optString("id")?.takeIf { it.isNotEmpty() }
                    ?: result.optString("engagement_id", "")

                // Permissions are stored as a JSON string. "{}" is used when the key is absent or
                // is not an object.
                val permissionsJson = permissions?.toString() ?: "{}"
                SessionManager.saveSession(
                    context,
                    token,
                    clientName,
                    engagementId,
                    role,
                    permissionsJson,
                )
                // Called only after saveSession returns, so the next screen runs after the guest
                // session has been handed to SessionManager.
                onLoginSuccess()
            } else {
                // 403 and 429 get their own messages. Every other status, including 0 for a
                // request that never got a reply and a 2xx without status "ok", shows the generic
                // connection error.
                setError(
                    when (httpStatus) {
                        403 -> context.getString(R.string.login_guest_disabled)
                        429 -> context.getString(R.string.login_guest_rate_limited)
                        else -> context.getString(R.string.error_connection_msg)
                    },
                )
            }
        }
    }.execute()
}
