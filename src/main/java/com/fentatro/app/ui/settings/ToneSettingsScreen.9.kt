/*
 * Renders a settings card that previews a sample question and answer in the selected tone preset,
 * with a saving indicator and a button that asks for another example. TonePreviewCard turns the
 * preset id into a display title, gets the copy from tonePreviewCopy(presetId, previewIndex), and
 * crossfades whenever that copy changes. The caller owns previewIndex and isSaving. onShowAnother
 * only reports the tap, so a new example appears only after the caller passes a different index.
 * For accessibility, the chat bubbles are hidden behind one spoken description built by
 * tonePreviewSemantics and normalizedPreview, and the saving row announces itself politely.
 */
package com.fentatro.app.ui.settings

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowIconTile
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis
import com.fentatro.app.ui.theme.softNeumorphicSurface

// Announces the whole preview (style, question and answer) as a single accessibility node.
private fun tonePreviewSemantics(
    presetTitle: String,
    preview: TonePreviewCopy,
    semantics: SemanticsPropertyReceiver,
) {
    // Both texts pass through normalizedPreview, so line breaks and padding in the copy are read
    // as one flat sentence. Blank copy is spoken as a fallback word rather than an empty gap.
    semantics.contentDescription =
        "Пример ответа в стиле $presetTitle. Вопрос: ${preview.question.normalizedPreview()}. Ответ: ${preview.answer.normalizedPreview()}."
}

/**
 * Collapses every run of whitespace, including newlines and tabs, into a single space and drops
 * leading and trailing space. For example, "  a\n\tb " splits into ["", "a", "b", ""], the blank
 * entries are filtered out, and the result is "a b". An empty or all-whitespace string leaves no
 * words, so the fallback text is returned.
 */
private fun String.normalizedPreview(): String {
    val words = split(Regex("""\s+"""))
        .filter { it.isNotBlank() }
    val preview = words.joinToString(" ")
    return preview.ifBlank { "недоступно" }
}

/**
 * Stateless preview card: which example is shown depends only on presetId and previewIndex, and
 * the card never changes either value itself.
 */
@Composable
internal fun TonePreviewCard(
    presetId: String,
    isSaving: Boolean,
    previewIndex: Int,
    onShowAnother: () -> Unit,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    // Unknown preset ids fall back to a generic server-side style label.
    val presetTitle = TonePresetOptions.firstOrNull { it.id == presetId }?.title
        ?: CustomPreset.title.takeIf { presetId == ToneProfileCustom }
        ?: "Серверный стиль"
    // The Crossfade below fades whenever this value differs from its previous target, so a change
    // to presetId or to previewIndex starts the animation.
    val preview = tonePreviewCopy(presetId, previewIndex)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .softNeumorphicSurface(colors.card, colors.card, RoundedCornerShape(26.dp), 10.dp)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title pill all width left over after the saving indicator, so a
            // long title is cut to one line with an ellipsis instead of pushing the indicator
            // away. The 999.dp corner radius makes fully round ends at any pill height.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        color = colors.chipSoft.copy(alpha = 0.74f),
                        shape = RoundedCornerShape(999.dp),
                    )
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .background(colors.primary, CircleShape),
                )
                Text(
                    text = presetTitle,
                    color = colors.inkSoft,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The indicator exists only while isSaving is true. Because the polite live region
            // appears with it, TalkBack announces the saving state without interrupting current
            // speech.
            if (isSaving) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    modifier = Modifier.clearAndSetSemantics {
                        liveRegion = LiveRegionMode.Polite
                        contentDescription = "Сохраняю стиль"
                    },
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = colors.accentForeground,
                    )
                    Text(
                        text = "Сохраняю",
                        color = colors.inkMute,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // The 180 ms duration goes through motionDurationMillis with the reduce-animations flag,
        // so that setting can shorten or change the fade.
        Crossfade(
            targetState = preview,
            animationSpec = tween(
                durationMillis = motionDurationMillis(
                    reduceAnimations = reduceAnimations,
                    durationMillis = 180,
                ),
                easing = FentatroMotion.standardEasing,
            ),
            label = "tone-preview-copy",
            modifier = Modifier.clearAndSetSemantics {
                // The description is built from the outer preview, not currentPreview. During a
                // fade it already describes the new target copy while the old copy is still fading
                // out on screen.
                tonePreviewSemantics(presetTitle, preview, this)
            },
        ) { currentPreview ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 150.dp),
                verticalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The question bubble sits at the end of the row and is capped at 286.dp wide.
                    // Its smaller 5.dp bottom-end corner forms the tail on the asker's side.
                    Text(
                        text = currentPreview.question,
                        color = colors.onPrimary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier
                            .widthIn(max = 286.dp)
                            .background(
                                color = colors.primary,
                                shape = RoundedCornerShape(18.dp, 18.dp, 5.dp, 18.dp),
                            )
                            .padding(horizontal = 13.dp, vertical = 10.dp),
                    )
                }
                // The answer row starts with a chat icon tile, then the answer bubble. The
                // bubble's 5.dp top-start corner points toward the icon, like a reply tail.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FlowIconTile(
                        kind = FlowIconKind.Chat,
                        background = colors.accent.copy(alpha = 0.12f),
                        border = colors.accent.copy(alpha = 0.18f),
                        tint = colors.accentForeground,
                        size = 32.dp,
                        cornerRadius = 10.dp,
                        iconSize = 16.dp,
                    )
                    // weight(1f) lets the answer fill all width left after the 32.dp icon and the
                    // 9.dp gap, so long answers wrap inside the card instead of overflowing.
                    Text(
                        text = currentPreview.answer,
                        color = colors.ink,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                        modifier = Modifier
                            .weight(1f)
                            .background(
                                color = colors.surface2.copy(alpha = 0.76f),
                                shape = RoundedCornerShape(5.dp, 18.dp, 18.dp, 18.dp),
                            )
                            .padding(horizontal = 13.dp, vertical = 11.dp),
                    )
                }
            }
        }
        // The minimum height of 48.dp keeps a usable touch target. The content description gives
        // screen readers a fuller label than the short visible text.
        TextButton(
            onClick = onShowAnother,
            modifier = Modifier
                .align(Alignment.End)
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = "Показать другой пример ответа"
                },
            colors = ButtonDefaults.textButtonColors(contentColor = colors.accentForeground),
        ) {
            Text("Другой пример")
        }
    }
}
