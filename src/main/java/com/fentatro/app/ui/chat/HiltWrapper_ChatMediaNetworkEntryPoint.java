/*
 * Adds no members; it exposes ChatMediaNetworkEntryPoint's methods under another interface.
 */
package com.fentatro.app.ui.chat;

public interface HiltWrapper_ChatMediaNetworkEntryPoint extends ChatMediaNetworkEntryPoint {
}
