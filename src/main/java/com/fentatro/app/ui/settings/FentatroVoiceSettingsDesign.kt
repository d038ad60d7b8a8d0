/*
 * Composables for a voice settings screen: a header, a strip of numbered voice orbs that works as
 * a radio group, a card for the current option with a preview button, catalog status and
 * unavailable messages, and a privacy note. Two plain helpers pick the current option and its
 * description text. No state is held here: options, selected and previewed names, availability and
 * error text come in as parameters, and every user action leaves through a callback. Orbs are
 * placed by voice number but matched to selection and preview by option name, so both fields of
 * each option matter.
 */
package com.fentatro.app.ui.settings

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.CanonicalBackButton
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis
import com.fentatro.app.ui.theme.softNeumorphicSurface
import kotlin.math.PI
import kotlin.math.sin

/**
 * Only the option with this number gets the default chip in VoiceCardIdentity.
 */
private const val DefaultFentatroVoiceNumber = 1

/**
 * Fixes the strip at five slots in this order, whatever the catalog holds. Options numbered
 * outside this range never get an orb.
 */
private val FentatroVoiceNumbers = 1..5

@Composable
fun VoiceSettingsHeader(onBack: () -> Unit) {
    val colors = LocalErmColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CanonicalBackButton(onClick = onBack)
        // Small gap so the title column does not touch the back button's touch area.
        Spacer(Modifier.width(4.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                text = "Голос Ермолая",
                color = colors.ink,
                fontSize = 29.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 34.sp,
            )
            Text(
                text = "Выберите, как звучат голосовые ответы",
                color = colors.inkMute,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

@Composable
fun VoiceSelectorStrip(
    options: List<FentatroVoiceOption>,
    selectedName: String?,
    previewName: String?,
    available: Boolean,
    onSelect: (FentatroVoiceOption) -> Unit,
) {
    // BoxWithConstraints exposes the width the strip is given, so orb size can follow the screen,
    // not the device class.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Five slots share the row, so on a narrow screen the orb shrinks to 54dp. For example, a
        // 320dp-wide strip gets 54dp orbs and a 360dp one gets 62dp.
        val orbSize = if (maxWidth < 330.dp) 54.dp else 62.dp
        // selectableGroup lets accessibility services treat the five orbs as one radio group,
        // together with Role.RadioButton on each orb.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A slot with no matching option still renders, disabled and with no description, so
            // the strip keeps its layout when the catalog is partial. If two options share a
            // number, firstOrNull uses the earlier one.
            FentatroVoiceNumbers.forEach { number ->
                val option = options.firstOrNull { it.number == number }
                // Selected and previewing are decided by name, not number, so an option counts as
                // selected only when its name equals the stored or previewing name. A click on an
                // empty slot does nothing, because option is null.
                VoiceOrbSelector(
                    number = number,
                    selected = option != null && option.name == selectedName,
                    previewing = option != null && option.name == previewName,
                    enabled = available && option != null,
                    description = option?.description,
                    size = orbSize,
                    onClick = { option?.let(onSelect) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun VoiceOrbSelector(
    number: Int,
    selected: Boolean,
    previewing: Boolean,
    enabled: Boolean,
    description: String?,
    size: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    // Unselected orbs sit at 92% scale and grow to full size when selected. The duration comes
    // from motionDurationMillis with the reduce-animations flag and a 180ms base. The label
    // includes the number, so each orb's animation stays distinct in tooling.
    val selectionScale by animateFloatAsState(
        targetValue = if (selected) 1f else 0.92f,
        animationSpec = tween(
            durationMillis = motionDurationMillis(reduceAnimations, 180),
            easing = FentatroMotion.standardEasing,
        ),
        label = "voice-orb-selection-$number",
    )
    // The minimum height of 102dp keeps every slot the same height and gives a large touch target,
    // whatever the orb size.
    Column(
        modifier = modifier
            .heightIn(min = 102.dp)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                // Builds the spoken label from the number, then the description if there is one,
                // then an unavailable suffix. For example, voice 3 with no option reads as the
                // voice label plus the unavailable suffix.
                contentDescription = buildString {
                    append("Голос $number")
                    if (description != null) append(", $description")
                    if (!enabled) append(", недоступен")
                }
                // Selected is checked first, so a selected orb that is disabled (for example when
                // the catalog is unavailable) is still announced as selected.
                stateDescription = if (selected) "Выбран" else if (enabled) "Не выбран" else "Недоступен"
            }
            .alpha(if (enabled) 1f else 0.42f)
            .padding(vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The orb canvas has its semantics cleared, so screen readers hear only the column's label
        // and state, not an unlabelled drawing.
        VoiceOrb(
            number = number,
            selected = selected,
            previewing = previewing,
            modifier = Modifier
                .size(size)
                .graphicsLayer {
                    // The scale is set inside the graphicsLayer block, so the animated value is
                    // read in the draw phase and changing it does not recompose or re-lay out the
                    // column.
                    scaleX = selectionScale
                    scaleY = selectionScale
                }
                .clearAndSetSemantics {},
        )
        Text(
            text = number.toString(),
            color = if (selected) colors.accentForeground else colors.inkMute,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
        // The dot under the number grows slightly and takes the primary color when selected, as a
        // second sign of selection besides the color change.
        Box(
            modifier = Modifier
                .size(if (selected) 5.dp else 4.dp)
                .background(if (selected) colors.primary else colors.lineHi, CircleShape),
        )
    }
}

@Composable
private fun VoiceOrb(
    number: Int,
    selected: Boolean,
    previewing: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    Canvas(modifier = modifier) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // The body circle uses 36% of the smaller side, leaving room for the glow, which reaches
        // 50% (the canvas edge). For a 62dp orb, the body radius is about 22dp.
        val radius = size.minDimension * 0.36f
        val accent = colors.accent
        // Previewing takes precedence over selected for glow strength. An orb that is both glows
        // at 0.34 alpha.
        val pulseAlpha = if (previewing) 0.34f else if (selected) 0.25f else 0.08f
        // Radial glow that fades from pulseAlpha at the center to 30% of it, then to transparent
        // at the edge.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    accent.copy(alpha = pulseAlpha),
                    accent.copy(alpha = pulseAlpha * 0.30f),
                    Color.Transparent,
                ),
                center = center,
                radius = size.minDimension * 0.50f,
            ),
            radius = size.minDimension * 0.50f,
            center = center,
        )

        // Selected or previewing orbs get an accent-tinted body. Others use a more transparent,
        // neutral fill.
        val bodyColors = if (selected || previewing) {
            listOf(
                accent.copy(alpha = 0.30f),
                colors.surface2.copy(alpha = 0.92f),
                colors.bg.copy(alpha = 0.98f),
            )
        } else {
            listOf(
                colors.lineHi.copy(alpha = 0.30f),
                colors.surface2.copy(alpha = 0.72f),
                colors.bg.copy(alpha = 0.96f),
            )
        }
        // The gradient center is shifted up and left of the true center, at 76% of x and 70% of y,
        // with a radius of 1.25 times the body, which gives an off-center highlight.
        drawCircle(
            brush = Brush.radialGradient(
                colors = bodyColors,
                center = Offset(center.x * 0.76f, center.y * 0.70f),
                radius = radius * 1.25f,
            ),
            radius = radius,
            center = center,
        )
        // The outline is drawn after the fill so it sits on top, and it is thicker and
        // accent-colored when the orb is active.
        drawCircle(
            color = if (selected || previewing) accent.copy(alpha = 0.88f) else colors.lineHi.copy(alpha = 0.72f),
            radius = radius,
            center = center,
            style = Stroke(width = if (selected || previewing) 2.2f else 1.25f),
        )

        // Waveform whose shape depends on the voice number; the sine envelope fades it out at both ends.
        val waveWidth = radius * 1.40f
        // The wave spans 1.40 times the radius, centered on the orb: from center minus 0.70r to
        // center plus 0.70r, which stays inside the body circle.
        val waveStart = center.x - radius * 0.70f
        // The largest wave value is 1 + 0.38 = 1.38, so an active orb's peak offset stays below
        // 1.38 × 0.31r ≈ 0.43r, inside the circle.
        val amplitude = radius * (if (selected || previewing) 0.31f else 0.22f)
        // 34 steps give 35 points, because the loop includes both 0 and steps.
        val steps = 34
        val path = Path()
        for (index in 0..steps) {
            val fraction = index / steps.toFloat()
            // The envelope is 0 at both ends and 1 in the middle. At fraction 1, float sin(PI) can
            // come out slightly negative, and the coercion clamps it to 0 so the wave does not
            // flip sign at the end.
            val envelope = sin((fraction * PI).toFloat()).coerceAtLeast(0f)
            val angle = PI.toFloat() * fraction
            // Over the half turn of angle, the first term makes three full periods and the second
            // 6.5. The phase shifts scale with the number, so each of the five orbs draws a
            // different but stable curve.
            val wave = sin(angle * 6.0f + 0.63f * number) + sin(angle * 13.0f - 0.31f * number) * 0.38f
            val x = waveStart + fraction * waveWidth
            val y = center.y + wave * amplitude * envelope
            // The first point starts the path and every later point adds a straight segment,
            // giving a polyline that looks smooth at 35 points.
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // The flat baseline under the wave is drawn before the path, so the wave stays on top of
        // it.
        drawLine(
            color = if (selected || previewing) accent.copy(alpha = 0.34f) else colors.inkDim.copy(alpha = 0.28f),
            start = Offset(waveStart, center.y),
            end = Offset(waveStart + waveWidth, center.y),
            strokeWidth = 1.1f,
            cap = StrokeCap.Round,
        )
        drawPath(
            path = path,
            color = if (selected || previewing) colors.accentForeground else colors.inkMute.copy(alpha = 0.76f),
            style = Stroke(
                width = if (selected || previewing) 2.2f else 1.5f,
                cap = StrokeCap.Round,
            ),
        )
    }
}

@Composable
fun VoiceSelectedCard(
    option: FentatroVoiceOption,
    selected: Boolean,
    available: Boolean,
    onPreview: () -> Unit,
) {
    val colors = LocalErmColors.current
    val cardShape = RoundedCornerShape(24.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .softNeumorphicSurface(
                colors.paper,
                colors.accent.copy(alpha = 0.34f),
                cardShape,
                10.dp,
            )
            .border(1.dp, colors.accent.copy(alpha = 0.34f), cardShape)
            .padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Title, description and default chip come from the option; the longer text below comes
        // from voicePersonalityDescription by number, so an option numbered outside 1..5 gets the
        // fallback text.
        VoiceCardIdentity(option)
        Text(
            text = voicePersonalityDescription(option.number),
            color = colors.inkMute,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        val buttonShape = RoundedCornerShape(16.dp)
        val buttonColors = ButtonDefaults.buttonColors(
            containerColor = colors.primary,
            contentColor = colors.onPrimary,
            disabledContainerColor = colors.accentSoft,
            disabledContentColor = colors.onAccent,
        )
        // The label given to accessibility follows the same selected flag as the visible content,
        // so the spoken and visible states agree.
        val semanticsLabel = if (selected) "Воспроизводится ${option.title}" else "Прослушать ${option.title}"
        // The button is disabled while selected is true, which blocks repeated preview taps during
        // playback. It is also disabled when voices are unavailable. The disabled colors keep the
        // spinner state readable.
        Button(
            onClick = onPreview,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .semantics { contentDescription = semanticsLabel },
            enabled = available && !selected,
            shape = buttonShape,
            colors = buttonColors,
        ) {
            if (selected) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = colors.onAccent,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.size(9.dp))
                Text("Воспроизводится", fontWeight = FontWeight.SemiBold)
            } else {
                VoiceWaveGlyph(
                    color = colors.onPrimary,
                    modifier = Modifier.size(22.dp),
                )
                Spacer(Modifier.size(9.dp))
                Text("Прослушать голос", fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun VoiceCardIdentity(option: FentatroVoiceOption) {
    val colors = LocalErmColors.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Tighter layout on narrow screens or with large font scaling.
        val compact = maxWidth < 300.dp || LocalDensity.current.fontScale >= 1.35f
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 13.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(if (compact) 54.dp else 66.dp)
                    .background(colors.accentSoft.copy(alpha = 0.64f), CircleShape)
                    .border(1.dp, colors.accent.copy(alpha = 0.30f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                VoiceWaveGlyph(
                    color = colors.accentForeground,
                    modifier = Modifier.size(if (compact) 28.dp else 34.dp),
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // A weight with fill set to false lets a long title shrink and wrap instead of
                    // pushing the default chip out of the row.
                    Text(
                        text = option.title,
                        modifier = Modifier.weight(1f, fill = false),
                        color = colors.ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (option.number == DefaultFentatroVoiceNumber) {
                        // The 999dp corner radius is larger than any chip height, so the
                        // background always draws as a full pill.
                        Text(
                            text = "По умолчанию",
                            modifier = Modifier
                                .background(colors.chipSoft, RoundedCornerShape(999.dp))
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                            color = colors.inkSoft,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Text(
                    text = option.description,
                    color = colors.inkMute,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}

@Composable
fun VoiceCatalogStatus(searching: Boolean, errorMessage: String?, onRefresh: () -> Unit) {
    val colors = LocalErmColors.current
    // Branch order sets priority: while searching, any error message is hidden. With neither
    // searching nor an error, nothing is shown.
    when {
        searching -> Row(
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    // Polite live region, so the searching notice is announced without cutting off
                    // current speech.
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = "Ищу доступные голоса Android"
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = colors.accentForeground,
                strokeWidth = 2.dp,
            )
            Text("Ищу доступные голоса…", color = colors.inkMute, fontSize = 12.sp)
        }
        errorMessage != null -> Row(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Assertive },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = errorMessage,
                modifier = Modifier.weight(1f),
                color = colors.inkSoft,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
            // The minimum height of 48dp keeps the refresh action at a standard touch target size
            // even though the button text is small.
            TextButton(
                onClick = onRefresh,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text("Обновить", color = colors.accentForeground, fontWeight = FontWeight.SemiBold)
            }
        }
        else -> Unit
    }
}

@Composable
fun VoiceUnavailableCard(message: String, onRefresh: () -> Unit) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.paper.copy(alpha = 0.90f), shape)
            .border(1.dp, colors.line, shape)
            .padding(17.dp)
            .semantics { liveRegion = LiveRegionMode.Assertive },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Голоса недоступны", color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(message, color = colors.inkMute, fontSize = 13.sp, lineHeight = 19.sp)
        TextButton(
            onClick = onRefresh,
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text("Обновить список", color = colors.accentForeground, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun VoicePrivacyInfo() {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(20.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface1.copy(alpha = 0.72f), shape)
            .border(1.dp, colors.line.copy(alpha = 0.62f), shape)
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(colors.accentSoft.copy(alpha = 0.46f), CircleShape)
                .border(1.dp, colors.accent.copy(alpha = 0.22f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            VoicePrivacyLock(
                color = colors.accentForeground,
                modifier = Modifier.size(25.dp).clearAndSetSemantics {},
            )
        }
        Text(
            text = "Выбор хранится на этом устройстве. В приватном режиме Ермолай использует доступный голос без интернета.",
            modifier = Modifier.weight(1f),
            color = colors.inkMute,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

@Composable
private fun VoiceWaveGlyph(color: Color, modifier: Modifier = Modifier) {
    // The glyph clears its own semantics, so every caller gets a silent icon without adding the
    // modifier itself.
    Canvas(modifier = modifier.clearAndSetSemantics {}) {
        // Nine bar heights, each a fraction of the canvas height.
        val heights = floatArrayOf(0.18f, 0.38f, 0.72f, 0.96f, 0.50f, 0.30f, 0.66f, 0.36f, 0.18f)
        val centerY = size.height / 2f
        // Dividing by 10 leaves one step of margin on each side: bars sit at x = step × 1 through
        // step × 9. On a 100px canvas they stand at 10px through 90px.
        val step = size.width / 10f
        heights.forEachIndexed { index, fraction ->
            val x = step * (index + 1)
            // A bar extends this far above and below the middle, so its full length is 0.84 ×
            // fraction of the height. The 0.96 bar on a 100px canvas runs from about 9.7px to
            // 90.3px.
            val height = size.height * fraction * 0.42f
            drawLine(
                color = color,
                start = Offset(x, centerY - height),
                end = Offset(x, centerY + height),
                strokeWidth = (size.minDimension * 0.075f).coerceAtLeast(1.5f),
                cap = StrokeCap.Round,
            )
        }
    }
}

@Composable
private fun VoicePrivacyLock(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val stroke = (size.minDimension * 0.075f).coerceAtLeast(1.5f)
        val top = size.height * 0.42f
        // The lock body spans 20%–80% of the width and 42%–87% of the height, so the shackle above
        // it gets the top 42%.
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width * 0.20f, top),
            size = Size(size.width * 0.60f, size.height * 0.45f),
            cornerRadius = CornerRadius(size.width * 0.10f),
            style = Stroke(width = stroke),
        )
        val shackle = Path().apply {
            moveTo(size.width * 0.34f, top)
            // The shackle starts and ends on the body's top edge. Both control points sit at 12%
            // height, so the curve's peak lands at (0.42 + 3 × 0.12 + 3 × 0.12 + 0.42) / 8 = 19.5%
            // of the height.
            cubicTo(
                size.width * 0.34f,
                size.height * 0.12f,
                size.width * 0.66f,
                size.height * 0.12f,
                size.width * 0.66f,
                top,
            )
        }
        drawPath(
            path = shackle,
            color = color,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

internal fun selectedFentatroVoiceOption(
    options: Collection<FentatroVoiceOption>,
    storedName: String?,
): FentatroVoiceOption? {
    // Returns null when effectiveFentatroVoiceName yields no name. Otherwise it looks for an
    // option with exactly that name, and returns null if none matches. Duplicate names resolve to
    // the first one in the collection's order.
    val selectedName = effectiveFentatroVoiceName(options, storedName) ?: return null
    return options.firstOrNull { it.name == selectedName }
}

/**
 * Fixed personality texts for voices 1 to 5. Any other number, including zero or a negative one,
 * gets the generic fallback text.
 */
fun voicePersonalityDescription(number: Int): String = when (number) {
    1 -> "Сбалансированный голос с естественным тембром. Подходит для большинства задач и повседневного общения."
    2 -> "Собранный и уверенный голос для деловых задач."
    3 -> "Тёплый разговорный тембр для повседневного общения."
    4 -> "Ясный и энергичный голос для динамичного разговора."
    5 -> "Мягкий и спокойный тембр для вдумчивых ответов."
    else -> "Естественный голос для общения с Ермолаем."
}
