/*
 * Clears Coil's singleton image loader caches for this context, skipping either cache when absent.
 */
package com.fentatro.app.data.auth

import coil.Coil

internal suspend fun LocalAccountDataCleaner.clearImageCaches() {
    Coil.imageLoader(context).memoryCache?.clear()
    Coil.imageLoader(context).diskCache?.clear()
}
