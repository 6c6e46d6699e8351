/*
 * Tests CoffeeScreen against the static CoffeeBilling.host. With a BillingStandIn installed, a
 * fixed amount and a custom one typed into the text field both reach billing, and the active badge
 * shows only after markPaid and a switch to the dialog form. With no host, confirming an amount
 * only raises a toast and no badge appears. The embedded flag is Compose state, so changing it
 * recomposes the content that setContent installed once.
 */
package de.melsatro.sentinel.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.window.Dialog
import de.melsatro.sentinel.R
import de.melsatro.sentinel.stubs.BillingStandIn
import de.melsatro.sentinel.ui.theme.SentinelTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CoffeeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun str(id: Int) = rule.activity.getString(id)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun amountsGoToBillingWhichAnswersUnpaid_badgeOnlyWhenTheTestSetsPaid() {
        val billing = BillingStandIn()
        // CoffeeBilling.host is a shared static slot, so each test sets it itself; the second test
        // clears it to null.
        CoffeeBilling.host = billing
        // Held in mutableStateOf so flipping it later recomposes the content, because setContent
        // can be called only once per test.
        var embedded by mutableStateOf(false)
        rule.setContent {
            SentinelTheme {
                if (embedded) Dialog(onDismissRequest = {}) { Surface { CoffeeScreen(embeddedInDialog = true) } } else CoffeeScreen()
            }
        }
        rule.onNodeWithText(str(R.string.coffee_transparency_title)).assertExists()
        click("3 €")
        click(str(R.string.coffee_dialog_shield_confirm))
        click("…")
        // The custom amount dialog holds the only node with a set-text action, so it is found
        // without a label.
        rule.onNode(hasSetTextAction()).performTextInput("7")
        click(str(R.string.coffee_dialog_custom_apply))
        click(str(R.string.coffee_dialog_shield_confirm))
        // Requests arrive in order: 3 from the fixed chip, then 7 from the custom entry.
        assertEquals(listOf(3, 7), billing.requestedAmounts)
        rule.onNodeWithText(str(R.string.coffee_badge_active)).assertDoesNotExist()

        billing.markPaid()
        // The badge is then checked in the dialog form, so the embedded layout must show it too.
        embedded = true
        rule.onNodeWithText(str(R.string.coffee_badge_active)).assertExists()
    }

    @Test
    fun withoutBillingNoChoicePays() {
        CoffeeBilling.host = null
        rule.setContent { SentinelTheme { CoffeeScreen() } }
        click("5 €")
        click(str(R.string.coffee_dialog_shield_confirm))
        // With no billing host the confirm step ends in this toast instead of a purchase.
        assertEquals("Diese Version enthält keinen Zahlungsweg.", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText(str(R.string.coffee_badge_active)).assertDoesNotExist()
    }
}
