/*
 * A key function that returns null for every item it is given.
 */
package de.melsatro.sentinel.ui.screens.protection

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
