/*
 * Describes a link shown in chat and derives its display title and subtitle from its kind and
 * optional map provider.
 */
package com.fentatro.app.ui.chat

data class ChatActionLink(
    val kind: ChatActionLinkKind,
    val url: String,
    val label: String? = null,
    val mapProvider: ChatMapProvider? = null
) {
    /**
     * True whenever a provider is set, regardless of kind.
     */
    val isMapAction: Boolean
        get() = mapProvider != null

    val title: String
        get() = when (kind) {
            // Map kinds prefer the explicit label; otherwise the provider's openInName is
            // appended, which becomes empty when mapProvider is null.
            ChatActionLinkKind.Map -> label ?: "Открыть карту в ${mapProvider?.openInName.orEmpty()}"
            ChatActionLinkKind.MapPlace -> label ?: "Открыть место в ${mapProvider?.openInName.orEmpty()}"
            ChatActionLinkKind.MapRoute -> label ?: "Открыть маршрут в ${mapProvider?.openInName.orEmpty()}"
            // Non-map kinds ignore label and use fixed text.
            ChatActionLinkKind.Hotels -> "🏨 Открыть отели"
            ChatActionLinkKind.VkusVill -> "🛍 Открыть в ВкусВилле"
        }

    val subtitle: String
        get() = when (kind) {
            ChatActionLinkKind.Map -> "${mapProvider?.displayName.orEmpty()} · Открыть карту"
            ChatActionLinkKind.MapPlace -> "${mapProvider?.displayName.orEmpty()} · Открыть место"
            ChatActionLinkKind.MapRoute -> "${mapProvider?.displayName.orEmpty()} · Открыть маршрут"
            ChatActionLinkKind.Hotels -> "Подборка готова"
            ChatActionLinkKind.VkusVill -> "Корзина готова"
        }
}
