/*
 * The two media categories that MediaItem.kind can take.
 */
package com.fentatro.app.domain.models

enum class MediaKind { Image, Video }
