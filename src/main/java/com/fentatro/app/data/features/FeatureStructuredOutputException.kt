/*
 * Feature error for structured output problems; its message has no default.
 */
package com.fentatro.app.data.features

class FeatureStructuredOutputException(message: String) : FeatureAiException(message)
