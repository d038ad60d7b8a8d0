/*
 * Lists three media sections, each carrying a Russian display label.
 */
package com.fentatro.app.ui.media

enum class MediaSection(val label: String) {
    Generated("Создано"),
    Uploaded("Загруженные"),
    Trash("Корзина")
}
