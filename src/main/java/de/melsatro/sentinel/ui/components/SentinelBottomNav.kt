/*
 * Draws a bottom navigation bar with a Tools tab and a Protection tab on either side of a floating
 * round shield button, plus a submenu bubble that can open above one tab. One local value,
 * expandedTab, drives everything: -1 means collapsed, 1 opens the Tools bubble and 3 opens the
 * Protection bubble. That value picks the submenu items, the notch in the bar's shape, the scrim,
 * the back handling and where the bubble sits. Taps are reported through onTabSelected (0 shield,
 * 1 Protection, 2 Tools) and onSubTabSelected with a string key, and every tap handler collapses
 * the bubble. Whether the VPN is running is polled once a second to decide whether the shield
 * button is selected and enabled.
 */
package de.melsatro.sentinel.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FactCheck
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.Handyman
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.auth.FeatureGate
import de.melsatro.sentinel.auth.SessionManager
import de.melsatro.sentinel.auth.getSessionVersion
import de.melsatro.sentinel.data.FirewallRuleStore
import de.melsatro.sentinel.ui.theme.SentinelTheme
import de.melsatro.sentinel.vpn.SentinelVpnService
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/**
 * When false, neither tab button gets a long-press handler or dots, so a bubble can open only when
 * the caller passes initialTab.
 */
private const val ENABLE_LONG_PRESS_BUBBLES = false

/**
 * Tab indices from selectedIndex are 0 for the shield, 1 for Protection and 2 for Tools; 4 also
 * matters, because it keeps the shield button enabled. initialTab of -1 starts the bar collapsed,
 * and initialSubTab falls back to "Protection".
 */
@Composable
fun SentinelBottomNav(
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    initialTab: Int = -1,
    initialSubTab: String? = null,
    onSubTabSelected: ((String) -> Unit)? = null
) {
    // remember uses initialTab only on the first composition, so later changes to that argument do
    // not reopen or close the bubble.
    var expandedTab by remember { mutableIntStateOf(initialTab) }
    // Holds the string key of the active submenu entry. It is compared with selectedIndex to mark
    // which bubble item is highlighted.
    var currentSubTab by remember { mutableStateOf(initialSubTab ?: "Protection") }
    val feedback = LocalHapticFeedback.current

    // stringResource must run in composition, so labels are resolved here and then captured by the
    // remember block below.
    val toolsLabel = stringResource(R.string.nav_tools)
    val protectionLabel = stringResource(R.string.nav_protection)

    val auditorLabel = stringResource(R.string.sub_auditor)
    val familyGuardLabel = stringResource(R.string.sub_family_guard)
    val sinkholeLabel = stringResource(R.string.sub_sinkhole)
    val firewallLabel = stringResource(R.string.sub_firewall)
    val voiceSafeLabel = stringResource(R.string.protection_voicesafe_title)

    // Keeps the local sub-tab in step when the caller changes initialSubTab; a null value leaves
    // the local choice as it is.
    LaunchedEffect(initialSubTab) {
        if (initialSubTab != null) currentSubTab = initialSubTab
    }

    val context = LocalContext.current
    // Session version is a remember key so the submenu is rebuilt when the session changes
    val sessionVersion = SessionManager.getSessionVersion()

    // Rebuilt whenever the open bubble, the selected tab, the sub-tab or the session version
    // changes, so FeatureGate is asked again after a session change. Each item's click runs in the
    // same order: haptic, local sub-tab, onSubTabSelected, then onTabSelected, then collapse. The
    // Tools bubble routes to tab 2 and the Protection bubble to tab 1. An item is highlighted only
    // when both the tab index and the sub-tab key match. Family-Guard is added without a gate, but
    // each Protection entry can be hidden.
    val subMenuItems = remember(expandedTab, selectedIndex, currentSubTab, sessionVersion.intValue) {
        when(expandedTab) {
            1 -> {
                buildList {
                    if (!FeatureGate.isHidden(context, "network_scan")) add(SubMenuItem(label = auditorLabel, icon = Icons.AutoMirrored.Outlined.FactCheck, isSelected = selectedIndex == 2 && currentSubTab == "Expert", onClick = { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); currentSubTab = "Expert"; onSubTabSelected?.invoke("Expert"); onTabSelected(2); expandedTab = -1 }))
                    add(SubMenuItem(label = familyGuardLabel, icon = Icons.Outlined.FamilyRestroom, isSelected = selectedIndex == 2 && currentSubTab == "Family-Guard", onClick = { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); currentSubTab = "Family-Guard"; onSubTabSelected?.invoke("Family-Guard"); onTabSelected(2); expandedTab = -1 }))
                }
            }
            3 -> {
                buildList {
                    if (!FeatureGate.isHidden(context, "ad_blocker")) add(SubMenuItem(label = sinkholeLabel, icon = Icons.Outlined.Block, isSelected = selectedIndex == 1 && currentSubTab == "Sinkhole", onClick = { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); currentSubTab = "Sinkhole"; onSubTabSelected?.invoke("Sinkhole"); onTabSelected(1); expandedTab = -1 }))
                    if (!FeatureGate.isHidden(context, "app_firewall")) add(SubMenuItem(label = firewallLabel, icon = Icons.Outlined.LocalFireDepartment, isSelected = selectedIndex == 1 && currentSubTab == "Firewall", onClick = { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); currentSubTab = "Firewall"; onSubTabSelected?.invoke("Firewall"); onTabSelected(1); expandedTab = -1 }))
                    if (!FeatureGate.isHidden(context, "voice_safe")) add(SubMenuItem(label = voiceSafeLabel, icon = Icons.Outlined.Mic, isSelected = selectedIndex == 1 && currentSubTab == "VoiceSafe", onClick = { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); currentSubTab = "VoiceSafe"; onSubTabSelected?.invoke("VoiceSafe"); onTabSelected(1); expandedTab = -1 }))
                }
            }
            else -> emptyList()
        }
    }

    // Each item takes 56 plus 16 padding, so two items give 2 * 56 + 16 = 128 and one gives 72. An
    // empty list gives 0, and the shape then draws no bubble.
    val bubbleHeight = if (subMenuItems.isNotEmpty()) {
        val itemHeight = 56f
        val padding = 16f
        (subMenuItems.size * itemHeight + padding).coerceAtLeast(60f)
    } else 0f

    // Gives the horizontal fraction of the width where the bubble's pointer pivots, matching the
    // centre of the tab it belongs to.
    val bubbleOffset = when (expandedTab) {
        1 -> 0.21f // Tools pill
        3 -> 0.79f // Protection pill
        else -> 0.50f
    }

    // The scrim fades to 0.38 black over 200 ms when a bubble opens and back to 0 when it closes.
    val isExpanded = expandedTab != -1
    val animatedScrimAlpha by animateFloatAsState(
        targetValue = if (isExpanded) 0.38f else 0f,
        animationSpec = tween(200),
        label = "ScrimFadeAnimation"
    )

    // Enabled only while a bubble is open, so Back closes the bubble first and is otherwise left
    // to the rest of the screen.
    BackHandler(enabled = isExpanded) { expandedTab = -1 }

    // The system navigation bar inset is added to a fixed 100dp. For example, a 48dp inset gives a
    // 148dp bar.
    val navBarInset = WindowInsets.navigationBars.asPaddingValues()
    val bottomInset = navBarInset.calculateBottomPadding()
    val contentHeight = 100.dp + bottomInset

    // Reports exactly contentHeight to the parent, whatever the Box measured, and places the
    // content so its bottom edge lines up with the bottom of that slot. When the scrim or bubble
    // makes the Box taller, the extra part is placed at a negative y and draws above the bar over
    // the screen content. The parent still lays out only the bar height.
    val layoutModifier = modifier
        .fillMaxWidth()
        .layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            val contentHeightPx = contentHeight.roundToPx()
            layout(placeable.width, contentHeightPx) {
                placeable.placeRelative(0, contentHeightPx - placeable.height)
            }
        }

    Box(
        modifier = layoutModifier,
        contentAlignment = Alignment.BottomCenter
    ) {
        // The scrim stays composed until the fade-out reaches 0, so taps are still caught and
        // closed during the 200 ms animation. Its 2500dp height lets it reach up over the screen
        // above the bar, and indication = null suppresses the ripple.
        if (animatedScrimAlpha > 0f) {
            val scrimInteractionSource = remember { MutableInteractionSource() }
            val onScrimClick = {
                feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                expandedTab = -1
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2500.dp)
                    .background(Color.Black.copy(alpha = animatedScrimAlpha))
                    .clickable(
                        interactionSource = scrimInteractionSource,
                        indication = null,
                        onClick = onScrimClick
                    )
            )
        }

        // Top-level tap target to close expanded menu when tapping on the navbar background
        val navTapInteractionSource = remember { MutableInteractionSource() }
        // The bar surface accepts taps only while a bubble is open. When it is collapsed, a tap on
        // empty bar space does nothing.
        val onNavTapClick = {
            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            expandedTab = -1
        }

        // The shape receives the bubble's size and side so the bar outline and the bubble form one
        // silhouette; isLeft is true only for the Tools bubble.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(contentHeight)
                .clickable(
                    interactionSource = navTapInteractionSource,
                    indication = null,
                    enabled = isExpanded,
                    onClick = onNavTapClick
                ),
            shape = CombinedNavbarShape(
                isExpanded = isExpanded,
                isLeft = expandedTab == 1,
                bubbleHeightDp = bubbleHeight,
                bubbleLeftDp = -2f,
                bubbleWidthDp = 188f,
                topCornerRadiusDp  = 12f,
                bottomFilletDp = 10f
            ),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp
        ) {
            // The bottom padding includes the system inset, so the buttons sit above the gesture
            // or button bar.
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 12.dp, end = 4.dp, bottom = (10.dp + bottomInset)),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tools tab
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // Shown as selected only on tab 2 with nothing expanded, so an open bubble
                    // removes the highlight from both tabs. A plain tap sends the "Tools" sub-tab
                    // key before switching to tab 2.
                    SentinelNavButton(
                        label = toolsLabel,
                        icon = Icons.Outlined.Handyman,
                        selectedIcon = Icons.Default.Handyman,
                        isSelected = selectedIndex == 2 && expandedTab == -1,
                        isExpanded = expandedTab == 1,
                        onClick = {
                            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            expandedTab = -1
                            onSubTabSelected?.invoke("Tools")
                            onTabSelected(2)
                        },
                        onLongPress = if (ENABLE_LONG_PRESS_BUBBLES) {
                            {
                                // Toggles the Tools bubble: a second long press on the same tab
                                // closes it, and a long press while the Protection bubble is open
                                // switches to Tools.
                                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                expandedTab = if (expandedTab == 1) -1 else 1
                            }
                        } else {
                            null
                        },
                        modifier = Modifier.semantics {
                            // Lets accessibility services announce whether this tab's bubble is
                            // open.
                            stateDescription = if (expandedTab == 1) "Expanded" else "Collapsed"
                            role = Role.Button
                        },
                        showDots = ENABLE_LONG_PRESS_BUBBLES
                    )
                }

                // Shield spacer between tabs
                Spacer(Modifier.width(74.dp))

                // Protection tab
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // Mirrors the Tools button, using tab 1, bubble value 3 and the "Protection"
                    // sub-tab key.
                    SentinelNavButton(
                        label = protectionLabel,
                        icon = Icons.Outlined.Security,
                        selectedIcon = Icons.Default.Security,
                        isSelected = selectedIndex == 1 && expandedTab == -1,
                        isExpanded = expandedTab == 3,
                        onClick = {
                            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            expandedTab = -1
                            onSubTabSelected?.invoke("Protection")
                            onTabSelected(1)
                        },
                        onLongPress = if (ENABLE_LONG_PRESS_BUBBLES) {
                            {
                                // Toggles the Protection bubble the same way the Tools long press
                                // does, but with bubble value 3.
                                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                expandedTab = if (expandedTab == 3) -1 else 3
                            }
                        } else {
                            null
                        },
                        modifier = Modifier.semantics {
                            // Announces the state of the Protection bubble to accessibility
                            // services.
                            stateDescription = if (expandedTab == 3) "Expanded" else "Collapsed"
                            role = Role.Button
                        },
                        showDots = ENABLE_LONG_PRESS_BUBBLES
                    )
                }
            }
        }

        // Pinned to the bottom-left for the Tools bubble and to the bottom-right otherwise, so it
        // grows above its own tab.
        SentinelBubblePopup(
            visible = isExpanded,
            isLeft = expandedTab == 1,
            pivotX = bubbleOffset,
            subItems = subMenuItems,
            modifier = Modifier.align(if (expandedTab == 1) Alignment.BottomStart else Alignment.BottomEnd)
        )

        // Floating shield nav button
        val context = LocalContext.current
        remember(context) { FirewallRuleStore(context) }
        // The service's running state is read through a plain call, not an observable value. It is
        // therefore copied into state here and refreshed by the loop below.
        var vpnRunning by remember { mutableStateOf(SentinelVpnService.isRunning()) }
        
        // Polls once per second for as long as the bar stays in composition; leaving composition
        // cancels the loop. A VPN start or stop can take up to a second to show.
        LaunchedEffect(Unit) {
            while (true) {
                vpnRunning = SentinelVpnService.isRunning()
                delay(1000.milliseconds)
            }
        }

        // The shield is highlighted only on tab 0, with no bubble open and the VPN running.
        val isShieldSelected = selectedIndex == 0 && expandedTab == -1 && vpnRunning
        // The shield can be tapped when the VPN is off or when selectedIndex is 4. For example,
        // with the VPN running on tab 1, the button is disabled.
        val isShieldNavEnabled = selectedIndex == 4 || !vpnRunning
        SentinelNavRoundButton(
            isSelected = isShieldSelected,
            onClick = { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); expandedTab = -1; onTabSelected(0) },
            modifier = Modifier.padding(bottom = 20.dp + bottomInset),
            enabled = isShieldNavEnabled
        )
    }
}

/**
 * Renders the collapsed bar on a black 411x914dp canvas.
 */
@Preview(
    name = "Bottom Nav",
    showBackground = true,
    backgroundColor = 0xFF000000,
    device = "spec:width=411dp,height=914dp"
)
@Composable
fun SentinelBottomNavPreview() {
    SentinelTheme {
        val selectedIndex = 0
        // The shield tab is selected and no initialTab is given, so the bubble stays closed and
        // the shield is highlighted only if the VPN service reports running.
        SentinelBottomNav(
            selectedIndex = selectedIndex,
            onTabSelected = { _ -> }
        )
    }
}

@Preview(
    name = "Bottom Nav Expanded",
    showBackground = true,
    backgroundColor = 0xFF000000,
    device = "spec:width=411dp,height=914dp"
)
@Composable
fun SentinelBottomNavExpandedPreview() {
    // Lays out the buttons and bubble directly instead of going through SentinelBottomNav, with a
    // caption under each button, to show the expanded look in isolation.
    SentinelTheme {
        // Starts with the Tools bubble open. Tapping a button toggles its own value in this
        // preview.
        var expandedTab by remember { mutableIntStateOf(1) }
        val toolsLabel = stringResource(R.string.nav_tools)
        val protectionLabel = stringResource(R.string.nav_protection)

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Bottom
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    SentinelNavButton(
                        label = "DNS",
                        icon = Icons.Outlined.Language,
                        selectedIcon = Icons.Filled.Language,
                        isSelected = false,
                        isExpanded = false,
                        onClick = { }
                    )
                    Text(
                        text = "TOP (Filtered)",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Tapping switches the bubble between 1 and -1, which also flips the bubble
                    // below between its left and right pivots.
                    SentinelNavButton(
                        label = toolsLabel,
                        icon = Icons.Outlined.Handyman,
                        selectedIcon = Icons.Filled.Handyman,
                        isSelected = false,
                        isExpanded = expandedTab == 1,
                        onClick = { expandedTab = if (expandedTab == 1) -1 else 1 }
                    )
                    Text(
                        text = "TOP (Not Filtered)",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Tapping switches this preview's value between 2 and -1. The bubble below
                    // then moves to its right-hand pivot.
                    SentinelNavButton(
                        label = protectionLabel,
                        icon = Icons.Outlined.Security,
                        selectedIcon = Icons.Filled.Security,
                        isSelected = false,
                        isExpanded = expandedTab == 2,
                        onClick = { expandedTab = if (expandedTab == 2) -1 else 2 }
                    )
                    Text(
                        text = "TOP (Filtered)",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Always visible, with a single fixed item. The pivot is 0.2 or 0.8 here, against 0.21
            // and 0.79 in the real bar.
            SentinelBubblePopup(
                visible = true,
                isLeft = expandedTab == 1,
                pivotX = if (expandedTab == 1) 0.2f else 0.8f,
                subItems = listOf(
                    SubMenuItem(
                        label = "Expert Network Auditor",
                        icon = Icons.AutoMirrored.Outlined.FactCheck,
                        isSelected = false,
                        onClick = { }
                    )
                ),
                modifier = Modifier.align(Alignment.Start)
            )
        }
    }
}
