package de.melsatro.sentinel.ui.screens.firewall

import de.melsatro.sentinel.data.AppListManager

class ItemKeyLambda(private val key: (Int, AppListManager.AppEntry) -> Any, val items: List<AppListManager.AppEntry>) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside items; the key receives both index and
     * entry.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
