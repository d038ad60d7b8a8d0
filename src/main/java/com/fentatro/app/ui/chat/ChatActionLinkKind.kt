/*
 * Five constant link kinds, with no fields or methods of their own.
 */
package com.fentatro.app.ui.chat

enum class ChatActionLinkKind {
    Hotels,
    VkusVill,
    Map,
    MapPlace,
    MapRoute
}
