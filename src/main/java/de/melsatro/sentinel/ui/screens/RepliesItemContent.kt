package de.melsatro.sentinel.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.melsatro.sentinel.sync.SupportTicketManager

internal fun RepliesItemContent(
    items: List<SupportTicketManager.SupportTicketReply>,
    isDark: Boolean,
    context: Context,
    repliesList: MutableState<List<SupportTicketManager.SupportTicketReply>>,
    unreadRepliesCount: MutableIntState
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    // index is the item's position in items. An out-of-range index throws.
    val reply = items[index]
    // Reuse the read callback until the context or the reply changes
    val onRead = remember(context, reply) {
        MarkReplyReadCallback(context, reply, repliesList, unreadRepliesCount)
    }
    ReplyCardItem(
        reply = reply,
        isDark = isDark,
        onRead = onRead
    )
}
