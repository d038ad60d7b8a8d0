/*
 * Marks a MediaItem as Generated, which is its default, or Uploaded.
 */
package com.fentatro.app.domain.models

enum class MediaSource { Generated, Uploaded }
