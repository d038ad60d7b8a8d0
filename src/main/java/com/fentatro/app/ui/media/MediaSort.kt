/*
 * Lists three media sort orders, each carrying a Russian display label.
 */
package com.fentatro.app.ui.media

enum class MediaSort(val label: String) {
    Newest("Сначала новые"),
    Oldest("Сначала старые"),
    Favorites("Сначала избранные")
}
