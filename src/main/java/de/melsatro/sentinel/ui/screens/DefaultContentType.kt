package de.melsatro.sentinel.ui.screens

// Items without an explicit content type yield null.
object DefaultContentType : (Any?) -> Any? {

    /**
     * Always null, for any item including null; items given this all share the lazy-list default
     * content type.
     */
    override fun invoke(item: Any?): Any? = null

}
