/*
 * Renders a titled column holding one row of three equal-width quick-access tiles, each forwarding
 * a tap to a callback supplied by the caller. It also provides a helper that blends a tint color
 * over a surface color at a clamped alpha.
 */
package com.fentatro.app.ui.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.components.FlowIconKind

/**
 * Holds no state of its own, so what each tap does is decided entirely by the three lambdas passed
 * in.
 */
@Composable
internal fun QuickAccessSection(
    onMemoryClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onNotificationsClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        SectionTitle("Быстрый доступ")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile gets weight 1f, so the row width left after the two 8dp gaps is split into
            // equal thirds; weight is only available inside this Row's scope.
            QuickAccessTile(FlowIconKind.Database, "Память", "Факты", onMemoryClick, Modifier.weight(1f))
            QuickAccessTile(FlowIconKind.Chat, "Галерея", "Изображения и видео", onGalleryClick, Modifier.weight(1f))
            QuickAccessTile(FlowIconKind.Notifications, "Оповещения", "Задачи и события", onNotificationsClick, Modifier.weight(1f))
        }
    }
}

// Tints the surface with the given color at the clamped alpha.
fun moreIconTileBackground(color: Color, surface: Color, alpha: Float = 0.14f): Color =
    color.copy(alpha = alpha.coerceIn(0f, 1f)).compositeOver(surface)
