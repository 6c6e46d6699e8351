/*
 * Implements the Coffee tab: a card with preset amounts and a custom-amount button, a transparency
 * card, and two dialogs. Billing comes from the LocalCoffeeBilling composition local. A chosen
 * amount is first stored in pendingAmount, which opens the confirmation dialog. Only that dialog's
 * confirm button calls requestPayment, after which the supporter flag is read again. The
 * custom-amount dialog feeds pendingAmount the same way, so both paths share one confirmation
 * step.
 */
package de.melsatro.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalWithComputedDefaultOf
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.R
import de.melsatro.sentinel.ui.components.SentinelCard
import de.melsatro.sentinel.util.showToast

/**
 * Where a choice on the Coffee tab would pay. The app itself holds no payment path: the host hands
 * one in through [host] before the app starts; where it hands in none, no choice pays and the tab says so.
 */
interface CoffeeBilling {
    /**
     * Read on first composition and again after every payment attempt; true shows the badge in the
     * card header.
     */
    fun isSupporter(): Boolean
    /**
     * The amount is in whole euros. A false result makes the screen show a toast that no payment
     * took place.
     */
    fun requestPayment(amountEuro: Int): Boolean

    companion object {
        /**
         * Stays null unless something assigns it. Read through LocalCoffeeBilling, a null host
         * means no amount leads to a payment.
         */
        var host: CoffeeBilling? = null
    }
}

/**
 * Without a CompositionLocalProvider for this local, the computed default returns
 * CoffeeBilling.host. A provider, for example in a preview, can pass a different billing instead.
 */
val LocalCoffeeBilling = compositionLocalWithComputedDefaultOf<CoffeeBilling?> { CoffeeBilling.host }

/**
 * Whole-euro amounts, each shown as its own button.
 */
private val coffeeAmounts = listOf(3, 5, 10)

@Composable
fun CoffeeScreen(modifier: Modifier = Modifier, embeddedInDialog: Boolean = false) {
    val context = LocalContext.current
    val billing = LocalCoffeeBilling.current
    // Keyed on billing, so a different billing instance reads the flag again. A null billing gives
    // false through the == true check.
    var isSupporter by remember(billing) { mutableStateOf(billing?.isSupporter() == true) }
    // Non-null while the shield dialog asks to confirm this amount.
    var pendingAmount by remember { mutableStateOf<Int?>(null) }
    var showCustomDialog by remember { mutableStateOf(false) }
    var customAmount by remember { mutableStateOf("") }

    // Embedded in a dialog, the dialog gives the padding and the scrolling.
    val outer = if (embeddedInDialog) modifier else modifier.verticalScroll(rememberScrollState()).padding(16.dp)
    // The 16 dp spacing separates the two cards.
    Column(modifier = outer.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SentinelCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                    content = CoffeeScreenSlots.cafeIconBox
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = stringResource(R.string.coffee_card_title),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // The badge appears only while isSupporter is true, and that flag changes only
                // through the payment dialog or a new billing instance.
                if (isSupporter) {
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                        content = CoffeeScreenSlots.activeBadgeText
                    )
                }
            }
            Spacer(Modifier.size(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Four buttons share the row width equally through weight(1f): the three presets
                // and the custom-amount button.
                coffeeAmounts.forEach { amount ->
                    OutlinedButton(onClick = { pendingAmount = amount }, modifier = Modifier.weight(1f)) {
                        Text("$amount €")
                    }
                }
                OutlinedButton(onClick = { showCustomDialog = true }, modifier = Modifier.weight(1f)) {
                    Text("…")
                }
            }
        }
        SentinelCard(contentPadding = 0.dp) {
            CoffeeScreenSlots.transparencyColumn()
        }
    }

    // The text field keeps only digits and at most four of them, so "12a5" becomes "125" and the
    // largest value is 9999. toIntOrNull therefore cannot overflow.
    if (showCustomDialog) {
        AlertDialog(
            onDismissRequest = { showCustomDialog = false },
            title = CoffeeScreenSlots.customAmountDialogTitle,
            text = {
                OutlinedTextField(
                    value = customAmount,
                    onValueChange = { value -> customAmount = value.filter { it.isDigit() }.take(4) },
                    placeholder = CoffeeScreenSlots.customAmountHint,
                    leadingIcon = CoffeeScreenSlots.euroIcon,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val amount = customAmount.toIntOrNull() ?: 0
                        if (amount > 0) {
                            // Only a positive amount closes this dialog and opens the
                            // confirmation. Empty input or 0 maps to 0 and leaves the dialog open.
                            showCustomDialog = false
                            pendingAmount = amount
                        }
                    },
                    content = CoffeeScreenSlots.customAmountApplyButtonText
                )
            },
            dismissButton = {
                TextButton(onClick = { showCustomDialog = false }, content = CoffeeScreenSlots.customAmountCancelButtonText)
            }
        )
    }

    // This dialog shows only while pendingAmount is non-null. The confirm handler clears it first,
    // so the dialog closes before requestPayment runs synchronously in the click handler.
    pendingAmount?.let { amount ->
        AlertDialog(
            onDismissRequest = { pendingAmount = null },
            title = CoffeeScreenSlots.supporterDialogTitle,
            text = CoffeeScreenSlots.supporterDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingAmount = null
                        if (billing == null) {
                            // Without billing, the user gets a toast and no state changes.
                            context.showToast("Diese Version enthält keinen Zahlungsweg.")
                        } else {
                            // A failed payment shows a toast; a successful one shows no message
                            // here.
                            if (!billing.requestPayment(amount)) {
                                context.showToast("Keine Zahlung erfolgt.")
                            }
                            // The flag is read again whatever the result, so the badge appears as
                            // soon as billing reports supporter status.
                            isSupporter = billing.isSupporter()
                        }
                    },
                    content = CoffeeScreenSlots.supportNowButtonText
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingAmount = null }, content = CoffeeScreenSlots.supporterCancelButtonText)
            }
        )
    }
}

/**
 * Both previews delegate to prepared content in CoffeeScreenSlots.
 */
@Preview(showBackground = true)
@Composable
private fun CoffeeScreenEmbeddedPreview() {
    CoffeeScreenSlots.embeddedPreviewContent()
}

@Preview(showBackground = true)
@Composable
private fun CoffeeScreenSurfacePreview() {
    CoffeeScreenSlots.surfacePreviewContent()
}

/**
 * Top alignment keeps the icon level with the title when the description wraps over several lines.
 */
@Composable
internal fun TransparencyPointRow(icon: ImageVector, title: String, desc: String) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            Text(desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
