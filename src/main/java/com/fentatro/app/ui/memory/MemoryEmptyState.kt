package com.fentatro.app.ui.memory

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.components.EmptyStateCard
import com.fentatro.app.ui.components.EmptyStateLayout

/**
 * The title is passed unchanged to EmptyStateCard, drawn full width with padding in the
 * compact layout.
 */
@Composable
fun MemoryEmptyState(
    title: String = "Пока ничего нет",
    subtitle: String
) {
    EmptyStateCard(
        title,
        subtitle,
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 24.dp),
        null,
        EmptyStateLayout.Compact
    )
}
