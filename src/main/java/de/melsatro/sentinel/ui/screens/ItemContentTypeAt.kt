/*
 * Resolves a list index to its item's content type; an out-of-range index throws.
 */
package de.melsatro.sentinel.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])

}
