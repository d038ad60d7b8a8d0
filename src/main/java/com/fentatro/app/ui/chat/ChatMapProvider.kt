package com.fentatro.app.ui.chat

/** Map products with their display name and the name used in "open in" labels. */
enum class ChatMapProvider(
    val displayName: String,
    val openInName: String,
) {
    GoogleMaps(displayName = "Google Maps", openInName = "Google Maps"),
    /**
     * Only this provider has an openInName that differs from its displayName.
     */
    YandexMaps(displayName = "Яндекс Карты", openInName = "Яндекс Картах"),
    TwoGis(displayName = "2ГИС", openInName = "2ГИС"),
}
