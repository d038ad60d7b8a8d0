/*
 * Lists the two kinds of generated media: image and video.
 */
package com.fentatro.app.domain.models

enum class GeneratedMediaType {
    Image,
    Video,
}
