package com.fentatro.app.ui.components

import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable

// Compose compiler infrastructure: hosts the non-capturing @Composable lambda below
// (a de-sugared trailing-lambda composable callback) so it isn't re-allocated on every
// recomposition. Not something to edit by hand.
@Suppress("ktlint:standard:filename", "ktlint:standard:function-naming", "ktlint:standard:no-empty-first-line-in-class-body")
internal object ComposableSingletonsBrandedSnackbarKt {
    /**
     * One shared instance that renders each SnackbarData with BrandedSnackbar; it captures
     * nothing, so every host reuses it.
     */
    val `lambda-1` = @Composable { data: SnackbarData ->
        BrandedSnackbar(data)
    }
}
