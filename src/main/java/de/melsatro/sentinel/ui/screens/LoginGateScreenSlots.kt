/*
 * Holds prebuilt composable slot lambdas for a login gate screen: a shield logo, a key icon, a
 * hint text, a paste icon, the contents of the submit and guest buttons, a disconnect row, and
 * retry and close labels. Each lambda is stored as a val in a nested object, so it is created once
 * and reused rather than rebuilt on every composition. Lambdas with a RowScope receiver fit
 * content parameters that take that receiver, such as Material 3 buttons. None of them keeps
 * state, but they read theme colors, typography and string resources, so they must be invoked
 * inside a composition.
 */
@file:Suppress("ktlint", "detekt")

package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melsatro.sentinel.R

/**
 * Only serves as a namespace for the nested slot object.
 */
internal object ScreenSlots {

    /** Stateless composable content shared by the login gate screen. */
    internal object LoginGateScreenSlots {

        /**
         * With a plain Modifier the Box wraps the 44dp icon, and Center alignment keeps the icon
         * centred if the caller's layout stretches the box.
         */
        val boxShieldLambda: @Composable () -> Unit = {
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Shield,
                    contentDescription = stringResource(R.string.app_name),
                    modifier = Modifier.size(44.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }

        /**
         * A null contentDescription marks the icon as decorative, so accessibility services skip
         * it.
         */
        val keyIconLambda: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Outlined.Key,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

        /**
         * No style is given, so the text takes its style and color from the slot it is placed in.
         */
        val hintTextLambda: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.login_hint),
            )
        }

        /**
         * Unlike the key icon, this one has a description, so it is announced to accessibility
         * services.
         */
        val pasteIconLambda: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Outlined.ContentPaste,
                contentDescription = stringResource(R.string.login_btn_paste),
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        /**
         * Tinting with LocalContentColor.current makes the icon follow the content color the
         * caller provides. The Text sets no color, so the icon and the label stay in step.
         */
        val submitButtonLambda: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Outlined.Lock,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LocalContentColor.current,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.login_btn_submit),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * Both icon and text use onSurfaceVariant, so they ignore the caller's content color.
         */
        val guestButtonLambda: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Outlined.People,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.login_btn_guest),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        /**
         * Centring vertically aligns the 12dp icon with the smaller 10sp label.
         */
        val disconnectRowLambda: @Composable RowScope.() -> Unit = {
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.LinkOff,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = LocalContentColor.current,
                )
                Spacer(modifier = Modifier.width(4.dp))
                // The label is a literal rather than a string resource, so it stays the same in
                // every locale.
                Text(
                    text = "Trennen",
                    fontSize = 10.sp,
                )
            }
        }

        /**
         * Plain text with no styling, so the enclosing button decides its look.
         */
        val retryButtonLambda: @Composable RowScope.() -> Unit = {
            Text(
                text = "Erneut versuchen",
            )
        }

        val closeButtonLambda: @Composable RowScope.() -> Unit = {
            Text(
                text = "Schlie\u00DFen",
            )
        }
    }
}
