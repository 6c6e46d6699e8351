/*
 * Holds fixed Compose slot content for the sinkhole screen as lambda values on a singleton object.
 * This content covers button rows that pair an icon with text, empty-list messages, a dialog
 * title, list spacers, icons and a preview wrapper. Because each lambda is a val on an object, it
 * is built once when the object is first used, and every caller gets the same instance on each
 * recomposition. The receiver type decides where a slot fits: RowScope ones match a Material3
 * button's content row, LazyItemScope ones match a lazy list item, and the plain ones fit any
 * no-argument composable slot. Most labels come from string resources, so they follow the current
 * locale.
 */
@file:Suppress("PackageName", "FunctionName", "RedundantVisibilityModifier", "RedundantUnitReturnType", "RemoveRedundantQualifierName", "UnusedImport", "ElementsInInitCheck", "ViolatesTypeResolutionOrder", "ConstPropertyName")

package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.melsatro.sentinel.R
import de.melsatro.sentinel.ui.components.SentinelShieldHealthCard

internal object SinkholeScreenSlots {
  internal val addDomainPlaceholder: @Composable (() -> Unit) = {
    Text(
      text = stringResource(R.string.sinkhole_add_domain_placeholder),
      fontSize = 12.sp)
  }

  /**
   * Renders the full sinkhole screen with no arguments, so the screen's defaults are what a
   * preview shows.
   */
  internal val previewScreen: @Composable (() -> Unit) = {
    SinkholeScreen()
  }

  /**
   * Reads previewScreen only when the Surface composes, which is after the object has finished
   * initializing. Declaration order therefore cannot leave this reference null. Wrapping the
   * screen in a Surface gives it a themed background and content color.
   */
  internal val previewSurface: @Composable (() -> Unit) = {
    Surface(content = previewScreen)
  }

  /**
   * RowScope receiver lets this be passed straight as a button's content, where children are laid
   * out horizontally.
   */
  internal val saveRuleButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.sinkhole_btn_save_rule))
  }

  /**
   * The icon has no content description, so accessibility services treat it as decorative and
   * announce only the text beside it. The 4dp spacer separates the 16dp icon from the bold label.
   */
  internal val addButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Add,
      contentDescription = null,
      modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(
      text = stringResource(R.string.sinkhole_btn_add),
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold)
  }

  internal val cancelButtonText: @Composable (RowScope.() -> Unit) = {
    Text(text = stringResource(R.string.btn_cancel))
  }

  internal val shieldHealthCardItem: @Composable (LazyItemScope.() -> Unit) = {
    SentinelShieldHealthCard(modifier = Modifier.fillMaxWidth())
  }

  /**
   * fillMaxSize makes the box take whatever size its parent slot gives. It then centres the 14dp
   * icon in that space, so the icon's position does not depend on the slot's dimensions.
   */
  internal val mutedIconBox: @Composable (() -> Unit) = {
    Box(
      modifier = Modifier.fillMaxSize(),
      contentAlignment = Alignment.Center) {
      // The error color tint marks the muted state visually. The null description means nothing
      // about it is announced.
      Icon(
        imageVector = Icons.Outlined.NotificationsOff,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colorScheme.error)
    }
  }

  internal val addRuleDialogTitle: @Composable (() -> Unit) = {
    Text(
      text = stringResource(R.string.sinkhole_add_rule_title),
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium)
  }

  /**
   * Same icon-plus-label layout as the other button contents, with a wider 6dp gap. Its label
   * comes from the toast_all_exceptions_reset resource.
   */
  internal val resetExceptionsButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Refresh,
      contentDescription = null,
      modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(
      text = stringResource(R.string.toast_all_exceptions_reset),
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold)
  }

  /**
   * Gives a fixed 16dp vertical gap when used as a lazy list item. It is a separate instance from
   * bottomSpacerItem, so either can change without affecting the other.
   */
  internal val sectionSpacerItem: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(16.dp))
  }

  /**
   * The three empty-state texts share padding, color, alignment and typography but are independent
   * lambdas. A style change must be repeated in each one to keep them matching.
   */
  internal val emptyMutedAppsText: @Composable (() -> Unit) = {
    Text(
      modifier = Modifier.padding(12.dp),
      text = stringResource(R.string.sinkhole_empty_muted_apps),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.bodySmall)
  }

  internal val emptyWhitelistText: @Composable (() -> Unit) = {
    Text(
      modifier = Modifier.padding(12.dp),
      text = stringResource(R.string.sinkhole_empty_whitelist),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.bodySmall)
  }

  /**
   * Uses a 13dp icon and 11sp text, a more compact size than the add and reset-exceptions buttons.
   */
  internal val allowButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Check,
      contentDescription = null,
      modifier = Modifier.size(13.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(
      text = stringResource(R.string.sinkhole_btn_allow_whitelist),
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold)
  }

  /**
   * This is the only icon here with a content description, so a screen reader announces it even
   * with no label beside it. The text is a literal and is not read from resources, so it does not
   * change with the locale.
   */
  internal val deleteIcon: @Composable (() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Delete,
      contentDescription = "Löschen",
      modifier = Modifier.size(16.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val enableAlertsButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Notifications,
      contentDescription = null,
      modifier = Modifier.size(12.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(
      text = stringResource(R.string.sinkhole_btn_enable),
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold)
  }

  internal val domainIcon: @Composable (() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Language,
      contentDescription = null,
      modifier = Modifier.size(18.dp))
  }

  /**
   * Follows the same compact 13dp icon and 11sp bold layout as the allow button.
   */
  internal val blockNowButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Block,
      contentDescription = null,
      modifier = Modifier.size(13.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(
      text = stringResource(R.string.sinkhole_btn_block_now),
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold)
  }

  internal val bottomSpacerItem: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(16.dp))
  }

  /**
   * Unlike the other button contents, this label uses normal font weight.
   */
  internal val resetToDefaultButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
      imageVector = Icons.Outlined.Refresh,
      contentDescription = null,
      modifier = Modifier.size(13.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(
      text = stringResource(R.string.sinkhole_btn_default),
      fontSize = 11.sp)
  }

  /**
   * Shown in place of the blacklist when there are no entries to list, styled the same as the
   * other two empty-state texts.
   */
  internal val emptyBlacklistText: @Composable (() -> Unit) = {
    Text(
      modifier = Modifier.padding(12.dp),
      text = stringResource(R.string.sinkhole_empty_blacklist),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.bodySmall)
  }
}
