/*
 * Names the shared preferences file and key that hold hidden media URLs.
 */
package com.fentatro.app.data.media

const val MEDIA_PREFERENCES = "fentatro_hidden_media"

const val HIDDEN_MEDIA_URLS = "hidden_urls"
