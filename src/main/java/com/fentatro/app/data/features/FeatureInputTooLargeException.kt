/*
 * Feature error for oversized input, exposing the byte limit as maximumBytes.
 */
package com.fentatro.app.data.features

class FeatureInputTooLargeException(
    val maximumBytes: Long,
    message: String = "Материал слишком большой. Максимум — 25 МБ",
) : FeatureAiException(message)
