/*
 * Turns an item-based content-type function into a lookup by index over a fixed list.
 */
package de.melsatro.sentinel.ui.screens.protection

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
