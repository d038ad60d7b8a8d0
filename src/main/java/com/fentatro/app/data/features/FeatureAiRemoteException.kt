/*
 * FeatureAiException subclass that takes any message, with the cause defaulting to null.
 */
package com.fentatro.app.data.features

class FeatureAiRemoteException(
    message: String,
    cause: Throwable? = null,
) : FeatureAiException(message, cause)
