/*
 * Feature error for missing material, with a default Russian message.
 */
package com.fentatro.app.data.features

class FeatureEmptyInputException(
    message: String = "Добавьте материал для обработки",
) : FeatureAiException(message)
