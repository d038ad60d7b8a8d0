/*
 * Declares one shared IOException object that carries no message or cause.
 */
package com.fentatro.app.data.news

import java.io.IOException

internal object ArticleBodyTooLargeException : IOException()
