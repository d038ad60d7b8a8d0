/*
 * A single shared IOException instance that signals article content which cannot be handled.
 */
package com.fentatro.app.data.news

import java.io.IOException

internal object UnsupportedArticleContentException : IOException()
