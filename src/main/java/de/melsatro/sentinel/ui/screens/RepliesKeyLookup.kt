/*
 * Turns a per-reply key function into an index-based one. An index outside items throws.
 */
package de.melsatro.sentinel.ui.screens

import de.melsatro.sentinel.sync.SupportTicketManager

class RepliesKeyLookup(
    private val key: Function1<SupportTicketManager.SupportTicketReply, Any>,
    private val items: List<SupportTicketManager.SupportTicketReply>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
