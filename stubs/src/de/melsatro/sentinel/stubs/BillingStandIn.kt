// Stand-in for a billing service, which this app does not have. The start (run/SentinelRun) hands it
// to the app through CoffeeBilling.host, and a test may hand in its own. It records every payment
// request and answers unpaid; it reports a supporter only after the test itself calls markPaid().
package de.melsatro.sentinel.stubs

import de.melsatro.sentinel.ui.screens.CoffeeBilling

class BillingStandIn : CoffeeBilling {
    val requestedAmounts = mutableListOf<Int>()
    private var paid = false

    fun markPaid() {
        paid = true
    }

    override fun isSupporter(): Boolean = paid

    override fun requestPayment(amountEuro: Int): Boolean {
        requestedAmounts += amountEuro
        return false
    }
}
