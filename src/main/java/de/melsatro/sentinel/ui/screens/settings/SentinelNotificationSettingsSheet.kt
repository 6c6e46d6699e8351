/*
 * Shows a bottom sheet of notification settings that reads each value from the
 * UiPreferenceProvider into local Compose state and writes every change back to the provider in
 * the same callback that updates that state. A master switch reveals, with an expand and shrink
 * animation, four category blocks and a quiet-hours section. Each category block is drawn by
 * CategoryModeRow, which offers a chip row of modes and a sound switch that is hidden while the
 * mode is "disabled". Quiet-hours start and end are chosen through the platform time dialog opened
 * by showTimePicker, which parses and formats hour:minute strings.
 */
package de.melsatro.sentinel.ui.screens.settings

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.data.store.UiPreferenceProvider
import de.melsatro.sentinel.ui.components.SentinelBottomSheet
import de.melsatro.sentinel.ui.components.SentinelOptionChipRow
import de.melsatro.sentinel.ui.components.SentinelPreferenceClickableRow
import de.melsatro.sentinel.ui.components.SentinelPreferenceDivider
import de.melsatro.sentinel.ui.components.SentinelPreferenceSwitchRow
import de.melsatro.sentinel.ui.theme.SentinelTypeScale
import de.melsatro.sentinel.util.stripEmoji
import java.util.Locale

/**
 * The provider supplies the initial values and receives each edit as it is made, so nothing needs
 * saving when the sheet closes; onDismissRequest is only passed on to the sheet.
 */
@Composable
fun SentinelNotificationSettingsSheet(
    ruleStore: UiPreferenceProvider,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read here during composition because showTimePicker runs later from click callbacks, where
    // LocalContext cannot be read.
    val context = LocalContext.current

    // remember has no keys, so the provider is read only when the sheet first enters composition;
    // values changed in the store elsewhere while the sheet is open are not picked up until it is
    // composed again.
    var globalEnabled by remember { mutableStateOf(ruleStore.isGlobalBlockNotificationsEnabled()) }

    // Each category keeps a mode string and a sound flag as a pair; the same pattern repeats for
    // trackers, ads and malware below.
    var notifyFw by remember { mutableStateOf(ruleStore.getFirewallNotifyMode()) }
    var soundFw by remember { mutableStateOf(ruleStore.isSoundFirewallEnabled()) }

    var notifyTrk by remember { mutableStateOf(ruleStore.getTrackersNotifyMode()) }
    var soundTrk by remember { mutableStateOf(ruleStore.isSoundTrackersEnabled()) }

    var notifyAds by remember { mutableStateOf(ruleStore.getAdsNotifyMode()) }
    var soundAds by remember { mutableStateOf(ruleStore.isSoundAdsEnabled()) }

    var notifyMw by remember { mutableStateOf(ruleStore.getMalwareNotifyMode()) }
    var soundMw by remember { mutableStateOf(ruleStore.isSoundMalwareEnabled()) }

    // Start and end stay in whatever string form the provider returns; showTimePicker expects
    // hour:minute and falls back to defaults for parts it cannot parse.
    var quietHoursEnabled by remember { mutableStateOf(ruleStore.isQuietHoursEnabled()) }
    var quietStart by remember { mutableStateOf(ruleStore.getQuietHoursStart()) }
    var quietEnd by remember { mutableStateOf(ruleStore.getQuietHoursEnd()) }

    // The list order is the chip order, and "disabled" must match the literal CategoryModeRow
    // compares against to hide the sound switch.
    val modeOptions = listOf("popup", "silent", "disabled")

    // Labels are fixed here rather than taken from string resources; any mode other than "popup"
    // or "silent", including an unexpected stored value, gets the same label as "disabled".
    fun getModeLabel(mode: String): String = when (mode) {
        "popup" -> "📣 Banner"
        "silent" -> "🔕 Still"
        else -> "🚫 Aus"
    }

    SentinelBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        title = stripEmoji(stringResource(R.string.settings_section_notifications)),
        icon = Icons.Outlined.Notifications
    ) {
        // Scrolling is needed because, with every section expanded, the content can be taller than
        // the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Local state and the store are updated together in one callback; the store call's
            // result is not checked.
            SentinelPreferenceSwitchRow(
                title = stripEmoji(stringResource(R.string.settings_notif_master_title)),
                description = stripEmoji(stringResource(R.string.settings_notif_master_desc)),
                icon = Icons.Outlined.Notifications,
                isChecked = globalEnabled,
                onCheckedChange = {
                    globalEnabled = it
                    ruleStore.setGlobalBlockNotificationsEnabled(it)
                }
            )

            // Hiding this block does not reset anything: the category and quiet-hours states live
            // in the parent scope, so turning the master switch back on shows the earlier choices.
            AnimatedVisibility(
                visible = globalEnabled,
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    SentinelPreferenceDivider()

                    Text(
                        text = stripEmoji(stringResource(R.string.settings_notif_section_categories)),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = SentinelTypeScale.bodyMajor
                    )

                    // --- Firewall ---
                    CategoryModeRow(
                        title = stripEmoji(stringResource(R.string.settings_notif_firewall_title)),
                        description = stripEmoji(stringResource(R.string.settings_notif_firewall_desc)),
                        icon = Icons.Outlined.Shield,
                        selectedMode = notifyFw,
                        options = modeOptions,
                        soundEnabled = soundFw,
                        onModeSelected = { notifyFw = it; ruleStore.setFirewallNotifyMode(it) },
                        onSoundToggled = { soundFw = it; ruleStore.setSoundFirewallEnabled(it) },
                        labelFor = { getModeLabel(it) }
                    )

                    // --- Tracker ---
                    CategoryModeRow(
                        title = stripEmoji(stringResource(R.string.settings_notif_trackers_title)),
                        description = stripEmoji(stringResource(R.string.settings_notif_trackers_desc)),
                        icon = Icons.Outlined.Sensors,
                        selectedMode = notifyTrk,
                        options = modeOptions,
                        soundEnabled = soundTrk,
                        onModeSelected = { notifyTrk = it; ruleStore.setTrackersNotifyMode(it) },
                        onSoundToggled = { soundTrk = it; ruleStore.setSoundTrackersEnabled(it) },
                        labelFor = { getModeLabel(it) }
                    )

                    // --- Ads ---
                    CategoryModeRow(
                        title = stripEmoji(stringResource(R.string.settings_notif_ads_title)),
                        description = stripEmoji(stringResource(R.string.settings_notif_ads_desc)),
                        icon = Icons.Outlined.Tune,
                        selectedMode = notifyAds,
                        options = modeOptions,
                        soundEnabled = soundAds,
                        onModeSelected = { notifyAds = it; ruleStore.setAdsNotifyMode(it) },
                        onSoundToggled = { soundAds = it; ruleStore.setSoundAdsEnabled(it) },
                        labelFor = { getModeLabel(it) }
                    )

                    // --- Malware ---
                    CategoryModeRow(
                        title = stripEmoji(stringResource(R.string.settings_notif_malware_title)),
                        description = stripEmoji(stringResource(R.string.settings_notif_malware_desc)),
                        icon = Icons.Outlined.Security,
                        selectedMode = notifyMw,
                        options = modeOptions,
                        soundEnabled = soundMw,
                        onModeSelected = { notifyMw = it; ruleStore.setMalwareNotifyMode(it) },
                        onSoundToggled = { soundMw = it; ruleStore.setSoundMalwareEnabled(it) },
                        labelFor = { getModeLabel(it) }
                    )

                    // Separates the category blocks from the time settings, matching the divider
                    // above the categories.
                    SentinelPreferenceDivider()

                    Text(
                        text = stripEmoji(stringResource(R.string.settings_notif_section_times)),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = SentinelTypeScale.bodyMajor
                    )

                    // Toggling only shows or hides the time rows below; the stored start and end
                    // times are kept while the switch is off.
                    SentinelPreferenceSwitchRow(
                        title = stripEmoji(stringResource(R.string.settings_quiet_hours_title)),
                        description = stripEmoji(stringResource(R.string.settings_quiet_hours_desc)),
                        icon = Icons.Outlined.Schedule,
                        isChecked = quietHoursEnabled,
                        onCheckedChange = { quietHoursEnabled = it; ruleStore.setQuietHoursEnabled(it) }
                    )

                    AnimatedVisibility(
                        visible = quietHoursEnabled,
                        enter = expandVertically(),
                        exit = shrinkVertically()
                    ) {
                        // The start padding indents the time rows under the quiet-hours switch to
                        // show that they belong to it.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // statusText shows the raw stored string with the unit appended, for
                            // example "22:00" becomes "22:00 Uhr".
                            SentinelPreferenceClickableRow(
                                title = stripEmoji(stringResource(R.string.settings_quiet_hours_start)),
                                statusText = "$quietStart Uhr",
                                icon = Icons.Outlined.Schedule,
                                onClick = {
                                    showTimePicker(context, quietStart) { time ->
                                        quietStart = time
                                        // Runs only when the dialog reports a chosen time, so
                                        // cancelling leaves both state and store unchanged.
                                        ruleStore.setQuietHoursStart(time)
                                    }
                                }
                            )
                            // Mirrors the start row. Start and end are stored independently, with
                            // no comparison between them.
                            SentinelPreferenceClickableRow(
                                title = stripEmoji(stringResource(R.string.settings_quiet_hours_end)),
                                statusText = "$quietEnd Uhr",
                                icon = Icons.Outlined.Schedule,
                                onClick = {
                                    showTimePicker(context, quietEnd) { time ->
                                        quietEnd = time
                                        // The state update comes first so the row text changes at
                                        // once, then the new value is written to the store.
                                        ruleStore.setQuietHoursEnd(time)
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Holds no state of its own: it shows the given mode and sound flag and reports user changes
 * through the callbacks, which the caller uses to update both its state and the store.
 */
@Composable
private fun CategoryModeRow(
    title: String,
    description: String,
    icon: ImageVector,
    selectedMode: String,
    options: List<String>,
    soundEnabled: Boolean,
    onModeSelected: (String) -> Unit,
    onSoundToggled: (Boolean) -> Unit,
    labelFor: @Composable (String) -> String
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The weighted column takes the remaining row width so long titles and descriptions wrap
        // rather than push content off screen.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = SentinelTypeScale.bodyMajor
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = SentinelTypeScale.labelCaption
                )
            }
        }
        // A tapped chip is passed straight to onModeSelected, and labelFor turns each option
        // string into its displayed text.
        SentinelOptionChipRow(
            options = options,
            selectedOption = selectedMode,
            onOptionSelected = onModeSelected,
            labelFor = labelFor
        )
        // Only the exact string "disabled" hides the sound switch. Hiding it does not change the
        // stored sound flag, so switching back to "popup" or "silent" shows the previous setting.
        if (selectedMode != "disabled") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 2.dp, end = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stripEmoji(stringResource(R.string.settings_notif_sound_label)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = SentinelTypeScale.labelCaption
                )
                // The switch only shows soundEnabled; it changes visibly only once the caller
                // updates its state in onSoundToggled.
                Switch(
                    checked = soundEnabled,
                    onCheckedChange = onSoundToggled
                )
            }
        }
    }
}

/**
 * Opens a 24-hour TimePickerDialog preset to currentTime and reports the chosen time as
 * zero-padded "HH:mm"; nothing is called back if the user cancels.
 */
private fun showTimePicker(context: Context, currentTime: String, onTimeSelected: (String) -> Unit) {
    // Splits on the colon, so "23:30" gives hour 23 and minute 30, and "7" gives hour 7 with no
    // minute part.
    val parts = currentTime.split(":")
    // A missing or non-numeric hour falls back to 22 and a missing minute to 0, so "abc" opens the
    // dialog at 22:00.
    val hour = parts.getOrNull(0)?.toIntOrNull() ?: 22
    val minute = parts.getOrNull(1)?.toIntOrNull() ?: 0
    // Locale.US keeps ASCII digits whatever the device locale, and %02d pads values so hour 9 and
    // minute 5 become "09:05"; the final true selects the 24-hour view.
    TimePickerDialog(
        context,
        { _, h, m -> onTimeSelected(String.format(Locale.US, "%02d:%02d", h, m)) },
        hour, minute, true
    ).show()
}
