/*
 * Shows three editable text fields for a custom reply style and a full-width button that submits
 * them. The caller owns the three strings and both busy flags, gets each edit through its change
 * callback, and handles the save through onSave. While isUpdating or isSaving is true, the fields
 * are read-only and the button is disabled, so no edit or second save can start mid-operation. The
 * button label offers saving or clearing depending on whether any field holds non-blank text.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.theme.ImportantActionHaptic
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.performImportantActionHaptic

// Custom style fields and the save button below them.
@Composable
internal fun CustomFields(
    whoForMe: String, whoAmI: String, howToReply: String,
    onWhoForMeChange: (String) -> Unit,
    onWhoAmIChange: (String) -> Unit,
    onHowToReplyChange: (String) -> Unit,
    isUpdating: Boolean, isSaving: Boolean, onSave: () -> Unit
) {
    val haptics = LocalHapticFeedback.current
    // Whitespace-only input counts as empty: three fields holding only spaces give false, so the
    // button offers to clear the style instead of saving it.
    val hasAnyText = listOf(whoForMe, whoAmI, howToReply).any { it.isNotBlank() }
    // One busy flag drives both the fields' readOnly and the button's enabled state, so they
    // always lock and unlock together.
    val isBusy = isUpdating || isSaving
    ToneTextField(
        label = "Кто ты для меня?",
        placeholder = "Например: близкий помощник, коллега или тренер",
        value = whoForMe,
        onValueChange = onWhoForMeChange,
        readOnly = isBusy
    )
    ToneTextField(
        label = "Кто я?",
        placeholder = "Например: руководитель продукта, ценю краткость",
        value = whoAmI,
        onValueChange = onWhoAmIChange,
        readOnly = isBusy
    )
    ToneTextField(
        label = "Как отвечать?",
        placeholder = "Например: коротко, без эмодзи, по делу",
        value = howToReply,
        onValueChange = onHowToReplyChange,
        readOnly = isBusy
    )
    // The disabled colors show whenever isBusy disables the button below.
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = LocalErmColors.current.primary,
        contentColor = LocalErmColors.current.onPrimary,
        disabledContainerColor = LocalErmColors.current.chip,
        disabledContentColor = LocalErmColors.current.inkMute
    )
    val buttonShape = RoundedCornerShape(16.dp)
    val buttonModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 50.dp)
        .semantics {
            liveRegion = LiveRegionMode.Polite
            stateDescription = when {
                isSaving -> "Сохраняю стиль"
                isUpdating -> "Обновляю настройки"
                else -> "Готово к сохранению"
            }
        }

    // The haptic fires before onSave. Clicks only arrive when not busy, because enabled is
    // !isBusy.
    Button(
        onClick = {
            haptics.performImportantActionHaptic(ImportantActionHaptic.Save)
            onSave()
        },
        modifier = buttonModifier,
        enabled = !isBusy,
        shape = buttonShape,
        colors = buttonColors
    ) {
        // While saving, a spinner tinted onPrimary joins the text. During a plain update the
        // normal label stays, but the button remains disabled.
        if (isSaving) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = LocalErmColors.current.onPrimary,
                    strokeWidth = 2.dp
                )
                Text("Сохраняю…", fontWeight = FontWeight.SemiBold)
            }
        } else {
            Text(
                text = if (hasAnyText) "Сохранить свой стиль" else "Очистить свой стиль",
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
