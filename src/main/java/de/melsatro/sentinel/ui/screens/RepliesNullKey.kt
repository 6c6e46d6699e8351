package de.melsatro.sentinel.ui.screens

object RepliesNullKey : Function1<Any, Any?> {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(p1: Any): Any? {
        return null
    }
}
