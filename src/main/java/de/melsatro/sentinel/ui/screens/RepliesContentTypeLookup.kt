/*
 * Turns a per-reply content-type function into an index-based one by reading items[index] first,
 * so an out-of-range index throws.
 */
package de.melsatro.sentinel.ui.screens

import de.melsatro.sentinel.sync.SupportTicketManager

class RepliesContentTypeLookup(
    private val contentType: Function1<SupportTicketManager.SupportTicketReply, Any?>,
    private val items: List<SupportTicketManager.SupportTicketReply>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
