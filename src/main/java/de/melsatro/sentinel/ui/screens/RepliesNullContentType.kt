package de.melsatro.sentinel.ui.screens

object RepliesNullContentType : Function1<Any, Any?> {
    /**
     * Returns null for every item, so all replies share the default content type.
     */
    override fun invoke(item: Any): Any? {
        return null
    }
}
