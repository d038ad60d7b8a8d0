/*
 * Exposes normalizeRetainedLocalMediaUrl as a file-private String-to-String function value.
 */
package com.fentatro.app.data.chat

private val normalizeRetainedLocalImageUrls: (String) -> String = ::normalizeRetainedLocalMediaUrl
