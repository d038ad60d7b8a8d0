/*
 * Delegates to the backend agent repository's clearLocal as one cleaning step.
 */
package com.fentatro.app.data.auth

internal fun LocalAccountDataCleaner.clearBackendAgentLocal() {
    backendAgentRepository.clearLocal()
}
