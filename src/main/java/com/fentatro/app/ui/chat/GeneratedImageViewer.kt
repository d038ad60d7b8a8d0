/*
 * Provides the content of a media save button that animates between save states. For each
 * ChatMediaSaveState it picks a label and a leading visual: a small white spinner while saving, a
 * check once saved, and a download icon for idle and error. All text and icons are white.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The when blocks cover every state listed, and the AnimatedContentScope receiver with the shown
 * state parameter lets this be passed straight as an AnimatedContent body; the label and icon come
 * from the state it gets, not from outside values.
 */
private val SaveButtonContent: @Composable AnimatedContentScope.(ChatMediaSaveState) -> Unit =
    { shownState ->
        val label = when (shownState) {
            ChatMediaSaveState.Idle -> "Сохранить"
            ChatMediaSaveState.Saving -> "Сохраняю…"
            ChatMediaSaveState.Saved -> "Сохранено"
            ChatMediaSaveState.Error -> "Ошибка"
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            when (shownState) {
                ChatMediaSaveState.Saving -> CircularProgressIndicator(Modifier.size(17.dp), color = Color.White, strokeWidth = 2.dp)
                ChatMediaSaveState.Saved -> Icon(Icons.Outlined.Check, null, Modifier.size(18.dp), tint = Color.White)
                else -> Icon(Icons.Outlined.FileDownload, null, Modifier.size(18.dp), tint = Color.White)
            }
            Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
