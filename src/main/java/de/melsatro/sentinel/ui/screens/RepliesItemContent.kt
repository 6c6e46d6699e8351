package de.melsatro.sentinel.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.melsatro.sentinel.sync.SupportTicketManager

class RepliesItemContent(
    private val items: List<SupportTicketManager.SupportTicketReply>,
    private val isDark: Boolean,
    private val context: Context,
    private val repliesList: MutableState<List<SupportTicketManager.SupportTicketReply>>,
    private val unreadRepliesCount: MutableIntState
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        // p2 is the item's position in items. An out-of-range index throws.
        val reply = items[p2]
        // Reuse the read callback until the context or the reply changes
        val invalid = p3.changedInstance(context) or p3.changed(reply)
        var onRead = p3.rememberedValue()
        // Composer.Empty means nothing is remembered yet, so the first composition always builds
        // the callback.
        if (invalid || onRead == Composer.Empty) {
            onRead = MarkReplyReadCallback(context, reply, repliesList, unreadRepliesCount)
            p3.updateRememberedValue(onRead)
        }
        // The remembered slot is untyped. This code only ever stores a MarkReplyReadCallback
        // there.
        @Suppress("UNCHECKED_CAST")
        ReplyCardItem(
            reply = reply,
            isDark = isDark,
            onRead = onRead as () -> Unit
        )
    }
}
