/*
 * Holds reusable Compose content slots for the protection screen: icons, dialog texts, button
 * labels, tab icons, spacers and an empty-state card. Each slot is stored once as a lambda value
 * in a singleton object, so callers hand the same instance to a composable content parameter on
 * every composition. Most slots read colours and typography from MaterialTheme and text from
 * string resources when they run, so they need a themed composition. emptyStateLambda wraps
 * emptyStateContentLambda, and previewLambda wraps previewScreenLambda, which renders
 * ProtectionScreen with no arguments.
 */
package de.melsatro.sentinel.ui.screens.protection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.HorizontalDivider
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

internal object ProtectionScreenSlots {
  /**
   * The export, clear and refresh action icons are 18 dp and tinted onSurfaceVariant. Their
   * content descriptions are literal strings, not resource lookups.
   */
  internal val exportIconLambda: @Composable () -> Unit = { ->
      Icon(
          imageVector = Icons.Outlined.Share,
          contentDescription = "Log exportieren",
          modifier = Modifier.size(18.dp),
          tint = MaterialTheme.colorScheme.onSurfaceVariant
      )
  }

  internal val clearIconLambda: @Composable () -> Unit = { ->
      Icon(
          imageVector = Icons.Outlined.Delete,
          contentDescription = "Protokoll leeren",
          modifier = Modifier.size(18.dp),
          tint = MaterialTheme.colorScheme.onSurfaceVariant
      )
  }

  internal val clearDialogTitleLambda: @Composable () -> Unit = { ->
      Text(text = stringResource(id = R.string.dialog_clear_log_title))
  }

  /**
   * The RowScope receiver matches the type of a button's content parameter. The body ignores the
   * receiver and only draws the label.
   */
  internal val cancelButtonLambda: @Composable RowScope.() -> Unit = { ->
      Text(text = stringResource(id = R.string.btn_cancel))
  }

  internal val clearDialogTextLambda: @Composable () -> Unit = { ->
      Text(text = stringResource(id = R.string.dialog_clear_log_desc))
  }

  /**
   * Uses colorScheme.error, which sets it apart from the cancel label, since that label keeps the
   * inherited colour.
   */
  internal val clearAllButtonLambda: @Composable RowScope.() -> Unit = { ->
      Text(
          text = stringResource(id = R.string.btn_clear_all),
          color = MaterialTheme.colorScheme.error
      )
  }

  internal val refreshIconLambda: @Composable () -> Unit = { ->
      Icon(
          imageVector = Icons.Outlined.Refresh,
          contentDescription = "Aktualisieren",
          modifier = Modifier.size(18.dp),
          tint = MaterialTheme.colorScheme.onSurfaceVariant
      )
  }

  /**
   * No tint is given, so Icon falls back to the current LocalContentColor and takes its colour
   * from whatever encloses it. The null contentDescription leaves the description to surrounding
   * text.
   */
  internal val firewallTabIconLambda: @Composable () -> Unit = { ->
      Icon(
        imageVector = Icons.Outlined.LocalFireDepartment,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
      )
  }

  /**
   * The theme outline colour is reduced to alpha 0.15, so the line is drawn at 15 percent opacity.
   */
  internal val dividerLambda: @Composable () -> Unit = { ->
      HorizontalDivider(
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
      )
  }

  internal val sinkholeTabIconLambda: @Composable () -> Unit = { ->
      Icon(
        imageVector = Icons.Outlined.Block,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
      )
  }

  internal val liveLogTabIconLambda: @Composable () -> Unit = { ->
      Icon(
        imageVector = Icons.AutoMirrored.Outlined.ListAlt,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
      )
  }

  /**
   * The LazyItemScope receiver lets this value be passed directly as an item block of a lazy list.
   * It adds a 4 dp gap, and bottomSpacerLambda adds 16 dp.
   */
  internal val smallSpacerLambda: @Composable LazyItemScope.() -> Unit = { ->
      Spacer(modifier = Modifier.height(4.dp))
  }

  internal val bottomSpacerLambda: @Composable LazyItemScope.() -> Unit = { ->
      Spacer(modifier = Modifier.height(16.dp))
  }

  /**
   * A full-width column with 24 dp padding and 8 dp between the icon, the title and the
   * description, all centred horizontally. It is drawn inside the card of emptyStateLambda.
   */
  internal val emptyStateContentLambda: @Composable () -> Unit = { ->
      Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally) { ->
        Icon(
            imageVector = Icons.Outlined.Security,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Text(
            text = stringResource(id = R.string.protection_empty_filter_title),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface
        )
        // The explicit fontSize of 11.5 sp overrides the size taken from bodySmall. The rest of
        // that style still applies.
        Text(
            text = stringResource(id = R.string.protection_empty_filter_desc),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            fontSize = 11.5.sp
        )
      }
  }

  internal val liveLogHeaderIconLambda: @Composable () -> Unit = { ->
      Box(contentAlignment = Alignment.Center) { ->
        Icon(
            imageVector = Icons.Outlined.Speed,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
      }
  }

  /**
   * emptyStateContentLambda is read when this lambda runs, not when the object is initialised, so
   * the order of the two declarations does not matter. The card uses surfaceVariant at alpha 0.35
   * with 16 dp corners.
   */
  internal val emptyStateLambda: @Composable LazyItemScope.() -> Unit = { ->
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        content = ProtectionScreenSlots.emptyStateContentLambda
      )
  }

  /**
   * Semi-bold 12 sp label text for a button's RowScope content.
   */
  internal val loadMoreButtonLambda: @Composable RowScope.() -> Unit = { ->
      Text(
        text = stringResource(id = R.string.protection_load_more_archived),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
      )
  }

  internal val previewScreenLambda: @Composable () -> Unit = { ->
      ProtectionScreen()
  }

  /**
   * Wraps the screen in a Surface, so the preview gets the theme's surface background and content
   * colour.
   */
  internal val previewLambda: @Composable () -> Unit = { ->
      Surface(content = ProtectionScreenSlots.previewScreenLambda)
  }

  /**
   * Emits no UI when invoked.
   */
  internal val emptyLambda: @Composable () -> Unit = { ->
  }
}
