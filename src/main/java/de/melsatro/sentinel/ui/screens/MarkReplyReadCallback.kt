/*
 * Marks every reply of one ticket as read, both through SupportTicketManager and in the shared
 * Compose state holding the reply list and the unread count. Each invoke replaces the list with an
 * updated copy and then lowers the count.
 */
package de.melsatro.sentinel.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.melsatro.sentinel.sync.SupportTicketManager

internal class MarkReplyReadCallback(
    private val context: Context,
    private val reply: SupportTicketManager.SupportTicketReply,
    private val repliesList: MutableState<List<SupportTicketManager.SupportTicketReply>>,
    private val unreadRepliesCount: MutableIntState
) : () -> Unit {
    override fun invoke() {
        SupportTicketManager.markRepliesReadAsync(context, reply.ticketId)
        // Kept from before the update so the count below still sees which replies were unread.
        val current = repliesList.value
        repliesList.value = current.map { existing ->
            if (existing.ticketId == reply.ticketId) {
                existing.copy(isRead = true)
            } else {
                existing
            }
        }
        // Drops the count by the replies this call marked read, never below zero.
        val unread = unreadRepliesCount.intValue
        val marked = current.count { it.ticketId == reply.ticketId && !it.isRead }
        unreadRepliesCount.intValue = (unread - marked).coerceAtLeast(0)
    }
}
