/*
 * FeatureAiException with a fixed message about the account changing mid-processing, and no cause.
 */
package com.fentatro.app.data.features

class FeatureAccountChangedException : FeatureAiException(
    "Аккаунт изменился во время обработки. Попробуйте ещё раз",
)
