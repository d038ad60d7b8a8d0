/*
 * Shows a modal dialog for reporting an AI chat answer. The user picks one reason from a radio
 * list, can add a comment outside private chats, sees any error passed in by the caller, and then
 * sends or cancels. AiResponseReportDialog keeps the chosen reason code and the comment in
 * saveable state keyed by the target's message id, and passes them to onSubmit; the submission
 * itself happens in the caller. While isSubmitting is true, back press, outside taps, the cancel
 * button, the reason rows and the text field are all disabled. ReportReasonRow draws one reason,
 * ReportNotice draws the private-chat note and the error box, and ReportFooter places the two
 * buttons side by side or stacked.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowIconTile
import com.fentatro.app.ui.components.FlowLineIcon
import androidx.compose.material3.OutlinedButton
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.softNeumorphicSurface

/**
 * Builds the dialog from the target, the caller's submitting flag and error text. It reports
 * choices only through onSubmit(reason, comment) and onDismiss. onSubmit fires only when a reason
 * is selected.
 */
@Composable
internal fun AiResponseReportDialog(
    target: AiResponseReportTarget,
    isSubmitting: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSubmit: (AiResponseReportReason, String) -> Unit
) {
    // Holds the selected reason's code string, with null meaning nothing is chosen yet. Because
    // the key is target.messageId, the choice survives recomposition and saved-state restore, and
    // starts over at null when the dialog opens for a different message.
    var selectedCode by rememberSaveable(target.messageId) {
        mutableStateOf<String?>(null)
    }
    // Comment text under the same message-id key, so it resets together with the selected reason
    // and starts empty.
    var comment by rememberSaveable(target.messageId) {
        mutableStateOf("")
    }
    // Maps the saved code back to an enum entry. It yields null when nothing is chosen or the code
    // matches no entry, and that null keeps the send button disabled.
    val selectedReason = AiResponseReportReason.entries.find { it.code == selectedCode }
    val ermColors = LocalErmColors.current
    val dialogShape = RoundedCornerShape(28.dp)
    // Dismissal is blocked during submission in two places: onDismissRequest checks the flag, and
    // the back-press and outside-click properties are off. usePlatformDefaultWidth = false lets
    // the content fill the window, so the card's own width cap and padding decide its size.
    Dialog(
        onDismissRequest = {
            if (!isSubmitting) onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = !isSubmitting,
            dismissOnClickOutside = !isSubmitting,
            usePlatformDefaultWidth = false
        )
    ) {
        // Fills the window but pads for the navigation bar and the keyboard, so the centered card
        // stays above the keyboard while the comment is typed.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            // Caps the card at 420dp wide and 720dp tall. The clip after the surface keeps
            // dividers and scrolled content inside the rounded corners.
            val dialogSurface = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .heightIn(max = 720.dp)
                .softNeumorphicSurface(
                    ermColors.paper,
                    ermColors.lineHi,
                    dialogShape,
                    16.dp
                )
                .clip(dialogShape)
            // The pane title gives accessibility services the same name as the visible heading
            // when the dialog appears.
            Column(
                modifier = dialogSurface.semantics {
                    paneTitle = "Пожаловаться на ответ"
                }
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 17.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Alert icon tile on a lightly tinted accent background and border, matching
                    // the error notice icon.
                    FlowIconTile(
                        kind = FlowIconKind.Alert,
                        size = 44.dp,
                        cornerRadius = 14.dp,
                        iconSize = 21.dp,
                        tint = ermColors.accentForeground,
                        background = ermColors.accent.copy(alpha = 0.11f),
                        border = ermColors.accent.copy(alpha = 0.24f)
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // Marked as a heading so screen-reader users can jump to it.
                        Text(
                            text = "Пожаловаться на ответ",
                            modifier = Modifier.semantics {
                                heading()
                            },
                            color = ermColors.ink,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 25.sp
                        )
                        Text(
                            text = "Отзыв поможет сделать ответы лучше",
                            color = ermColors.inkMute,
                            fontSize = 12.sp,
                            lineHeight = 17.sp
                        )
                    }
                }
                HorizontalDivider(color = ermColors.line.copy(alpha = 0.64f))
                // weight(1f) makes this the only flexible section. Header and footer keep their
                // height, and this middle part scrolls when the reasons, comment and error exceed
                // what remains under the 720dp cap. Because scroll comes before padding, the
                // padding scrolls with the content.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Text(
                        text = "Что не так с ответом?",
                        color = ermColors.inkSoft,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // selectableGroup lets accessibility treat the rows as one radio group.
                    // Tapping a row only sets selectedCode, so a tap on the selected row keeps it
                    // selected and there is no way back to none.
                    Column(
                        modifier = Modifier.selectableGroup(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        AiResponseReportReason.entries.forEach { reason ->
                            ReportReasonRow(
                                reason = reason,
                                selected = reason.code == selectedCode,
                                enabled = !isSubmitting,
                                onClick = { selectedCode = reason.code }
                            )
                        }
                    }
                    // In a private chat the comment field is not shown, so the comment cannot be
                    // edited here, and a notice states what will be sent instead.
                    if (target.privateChat) {
                        ReportNotice(
                            icon = FlowIconKind.Shield,
                            tint = ermColors.accent,
                            title = "Приватный чат",
                            message = "Отправятся только причина и идентификаторы сообщения — " +
                                "без текста ответа и комментария."
                        )
                    } else {
                        // take() clips every edit, pasted text included, to the limit. With a
                        // limit of N, pasting N+120 characters keeps the first N and the counter
                        // reads N/N. The field grows from 2 to 4 visible lines and then scrolls
                        // inside itself.
                        OutlinedTextField(
                            value = comment,
                            onValueChange = { comment = it.take(AI_RESPONSE_REPORT_COMMENT_MAX_LENGTH) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isSubmitting,
                            label = { Text("Комментарий") },
                            placeholder = { Text("Опишите ошибку, если удобно") },
                            supportingText = { Text("${comment.length}/$AI_RESPONSE_REPORT_COMMENT_MAX_LENGTH") },
                            maxLines = 4,
                            minLines = 2,
                            shape = RoundedCornerShape(16.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = ermColors.ink,
                                unfocusedTextColor = ermColors.ink,
                                focusedContainerColor = ermColors.surface1.copy(alpha = 0.42f),
                                unfocusedContainerColor = ermColors.surface1.copy(alpha = 0.42f),
                                cursorColor = ermColors.accentForeground,
                                focusedBorderColor = ermColors.accent,
                                unfocusedBorderColor = ermColors.line,
                                focusedLabelColor = ermColors.accentForeground,
                                unfocusedLabelColor = ermColors.inkSoft,
                                focusedPlaceholderColor = ermColors.inkMute,
                                unfocusedPlaceholderColor = ermColors.inkMute
                            )
                        )
                    }
                    // The caller's error appears below the inputs as a polite live region. Screen
                    // readers announce it when it shows up without moving focus.
                    error?.let { message ->
                        ReportNotice(
                            icon = FlowIconKind.Alert,
                            tint = ermColors.red,
                            message = message,
                            live = true
                        )
                    }
                }
                HorizontalDivider(color = ermColors.line.copy(alpha = 0.64f))
                // canSubmit requires a chosen reason and no submission in progress. The onSubmit
                // lambda checks selectedReason again, so a call with nothing chosen does nothing.
                // Cancel goes straight to onDismiss, since the footer disables that button while
                // submitting.
                ReportFooter(
                    isSubmitting = isSubmitting,
                    canSubmit = selectedReason != null && !isSubmitting,
                    onDismiss = onDismiss,
                    onSubmit = { selectedReason?.let { onSubmit(it, comment) } }
                )
            }
        }
    }
}

/**
 * The whole row is the click target with Role.RadioButton, and the radio circle inside it is only
 * a visual mark. This way a tap anywhere selects the reason, and accessibility sees a single radio
 * node per reason.
 */
@Composable
private fun ReportReasonRow(
    reason: AiResponseReportReason,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val ermColors = LocalErmColors.current
    val shape = RoundedCornerShape(16.dp)
    // This source is shared with selectable() below, so the same press that shows the ripple also
    // switches the container color.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Four container states. Selected and pressed uses accent at 0.22 alpha; selected alone uses
    // accentSoft; pressed alone uses chip; otherwise chipSoft.
    val container = when {
        selected && pressed -> ermColors.accent.copy(alpha = 0.22f)
        selected -> ermColors.accentSoft
        pressed -> ermColors.chip
        else -> ermColors.chipSoft
    }
    val rowBorder = when {
        selected -> ermColors.accentLine
        else -> ermColors.line.copy(alpha = 0.78f)
    }
    // The indication is read from the theme so the press feedback matches the rest of the app.
    val rowIndication = LocalIndication.current
    // Order matters here. clip comes before background and selectable so the ripple follows the
    // rounded shape. Padding comes after selectable so the padded edge is clickable too. A
    // disabled row is dimmed to 0.62 as a whole, and the 56dp minimum height keeps a large touch
    // target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .alpha(if (enabled) 1f else 0.62f)
            .clip(shape)
            .background(container, shape)
            .border(1.dp, rowBorder, shape)
            .selectable(
                selected = selected,
                onClick = onClick,
                enabled = enabled,
                role = Role.RadioButton,
                interactionSource = interactionSource,
                indication = rowIndication
            )
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Bold weight follows selection, as a second cue besides the radio mark.
        Text(
            text = reason.label,
            modifier = Modifier
                .weight(1f)
                .padding(start = 4.dp),
            color = ermColors.ink,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            lineHeight = 19.sp
        )
        // onClick = null makes the radio non-interactive, and the cleared semantics stop screen
        // readers from announcing the reason twice. enabled is still passed so it switches to the
        // disabled colors during submission.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = enabled,
            colors = RadioButtonDefaults.colors(
                selectedColor = ermColors.accent,
                unselectedColor = ermColors.inkMute,
                disabledSelectedColor = ermColors.accent.copy(alpha = 0.56f),
                disabledUnselectedColor = ermColors.inkDim
            ),
            modifier = Modifier.clearAndSetSemantics {}
        )
    }
}

/**
 * Tinted information box with an icon, an optional title and a message. live turns it into a
 * polite live region and renders the message in the tint color, as the error box needs.
 */
@Composable
private fun ReportNotice(
    message: String,
    icon: FlowIconKind,
    tint: Color,
    title: String? = null,
    live: Boolean = false
) {
    val ermColors = LocalErmColors.current
    // Only the icon and the live message use displayTint; the background and border keep using the
    // raw tint. Colors are compared by value, so the accent tint from the private-chat notice
    // becomes accentForeground, while red for the error stays red.
    val displayTint = when (tint) {
        ermColors.accent -> ermColors.accentForeground
        else -> tint
    }
    val shape = RoundedCornerShape(16.dp)
    // then() adds live-region semantics only for live notices, and others carry no extra
    // semantics. The background uses the tint at 0.08 alpha and the border at 0.24.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (live) Modifier.semantics {
                    liveRegion = LiveRegionMode.Polite
                }
                else Modifier
            )
            .background(tint.copy(alpha = 0.08f), shape)
            .border(1.dp, tint.copy(alpha = 0.24f), shape)
            .padding(horizontal = 13.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 32dp circular badge tinted at 0.12 alpha, holding a 16dp icon.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            FlowLineIcon(icon, displayTint, Modifier.size(16.dp))
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // The title line is drawn only when given, and the error notice passes none.
            title?.let {
                Text(
                    text = it,
                    color = ermColors.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Live notices show the message in displayTint with medium weight, while plain notices
            // use the softer inkSoft color.
            Text(
                text = message,
                color = if (live) displayTint else ermColors.inkSoft,
                fontSize = 12.sp,
                fontWeight = if (live) FontWeight.Medium else FontWeight.Normal,
                lineHeight = 17.sp
            )
        }
    }
}

/**
 * Lays out the cancel and send buttons and shows the sending state on the send button. Whether
 * they stack depends on the available width and the user's font scale.
 */
@Composable
private fun ReportFooter(
    isSubmitting: Boolean,
    canSubmit: Boolean,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit
) {
    val ermColors = LocalErmColors.current
    // BoxWithConstraints measures maxWidth after its own 16dp side padding. A full 420dp card
    // gives 388dp, which is above 250dp, so the buttons sit in a row unless fontScale exceeds
    // 1.55.
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        // При узкой ширине или крупном шрифте кнопки ставятся друг под другом.
        val useStackedActions = maxWidth < 250.dp || fontScale > 1.55f
        // Each button is a lambda taking a Modifier so the same button can get fillMaxWidth in the
        // column or a RowScope weight in the row, where the weight must be created at the call
        // site.
        val dismissButton: @Composable (Modifier) -> Unit = { buttonModifier ->
            OutlinedButton(
                onClick = onDismiss,
                modifier = buttonModifier.heightIn(min = 48.dp),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = ermColors.inkSoft
                ),
                border = BorderStroke(1.dp, ermColors.lineHi),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Text(
                    text = "Отмена",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // Disabled colors depend on why the button is disabled. While sending it stays a faded
        // primary with a spinner, so it reads as busy. With no reason chosen it turns chip and
        // inkMute, so it reads as unavailable.
        val sendButton: @Composable (Modifier) -> Unit = { buttonModifier ->
            Button(
                onClick = onSubmit,
                modifier = buttonModifier.heightIn(min = 48.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ermColors.primary,
                    contentColor = ermColors.onPrimary,
                    disabledContainerColor = if (isSubmitting) {
                        ermColors.primary.copy(alpha = 0.68f)
                    } else {
                        ermColors.chip
                    },
                    disabledContentColor = if (isSubmitting) {
                        ermColors.onPrimary
                    } else {
                        ermColors.inkMute
                    }
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // The 17dp spinner and an 8dp gap are placed before the label only while
                // submitting, and the label text changes at the same time.
                if (isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(17.dp),
                        color = ermColors.onPrimary,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    text = if (isSubmitting) "Отправка…" else "Отправить",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // When stacked, send is placed on top and cancel below, both at full width.
        if (useStackedActions) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                sendButton(Modifier.fillMaxWidth())
                dismissButton(Modifier.fillMaxWidth())
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                dismissButton(Modifier.weight(1f))
                // Weights of 1 to 1.35 split the width left after the 10dp gap. With 388dp, 378dp
                // remains, giving cancel about 161dp and send about 217dp.
                sendButton(Modifier.weight(1.35f))
            }
        }
    }
}
