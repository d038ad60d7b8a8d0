/*
 * Describes one selectable profile interest by key, label and icon.
 */
package com.fentatro.app.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

private data class ProfileInterestOption(
    val key: String,
    val label: String,
    val icon: ImageVector,
)
