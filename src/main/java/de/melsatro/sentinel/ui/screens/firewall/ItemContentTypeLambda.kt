package de.melsatro.sentinel.ui.screens.firewall

import de.melsatro.sentinel.data.AppListManager

class ItemContentTypeLambda(val items: List<AppListManager.AppEntry>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items have no content type; the lookup only checks the index.
        items[index]
        // Returning null for every index gives all rows the same content type.
        return null
    }
}
