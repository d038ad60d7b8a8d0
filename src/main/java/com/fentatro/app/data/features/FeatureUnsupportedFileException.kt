/*
 * Feature error for an unreadable file, with a default Russian message.
 */
package com.fentatro.app.data.features

class FeatureUnsupportedFileException(
    message: String = "Этот файл не удалось прочитать",
) : FeatureAiException(message)
