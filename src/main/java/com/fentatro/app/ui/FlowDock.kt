/*
 * Draws a bottom navigation dock: a rounded, shadowed bar with one pill per MainTab.items entry
 * and a colored indicator that slides behind the active pill. The caller passes indicatorPosition
 * as a lambda giving a fractional tab index, for example from mainTabIndicatorPosition.
 * FlowDockIndicator reads that index while placing itself and moves by stepPx per index.
 * FlowDockTabStrip turns the same index into a per-tab activation that widens the tab, reveals its
 * label and shifts its color. FlowDock measures the labels once, derives both widths from its
 * space and gives them to both children so they stay aligned.
 */
package com.fentatro.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.AmbientSheenRole
import com.fentatro.app.ui.theme.ErmColors
import com.fentatro.app.ui.theme.ErmDepthTokens
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalErmDepth
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.ambientSheen
import com.fentatro.app.ui.theme.confidentPress
import com.fentatro.app.ui.theme.emergedSurfaceColor
import com.fentatro.app.ui.theme.metallicOutline
import com.fentatro.app.ui.theme.motionDurationMillis
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Share of the available width the dock takes when the caller passes nothing, and the fallback for
 * non-finite input.
 */
internal const val DefaultFlowDockWidthFraction = 0.76f

private const val MinimumFlowDockWidthFraction = 0.5f
/**
 * Space the icon needs beside the label: the 19dp icon, the 5dp spacer and the 6dp padding on each
 * side of FlowDockPill, which add up to 36.
 */
private const val FlowDockIconAndSpacingWidthDp = 36f
private val FlowDockShape = RoundedCornerShape(34.dp)
private val FlowDockPillShape = RoundedCornerShape(25.dp)
private val FlowDockLabelStyle = TextStyle(
    fontSize = 13.sp,
    fontWeight = FontWeight.Bold,
)
private val FlowDockIndicatorBorderColor = Color.White.copy(alpha = 0.16f)
private val FlowDockItemGap = 4.dp
private val FlowDockItemArrangement = Arrangement.spacedBy(FlowDockItemGap)
/**
 * The light spec leaves useSurfaceTint off, so with depth enabled its small ambient and spot
 * alphas tint depth.shadowColor; the dark spec turns it on and uses stronger edge and rim values.
 */
private val LightFlowDockHazeSpec = FlowDockHazeSpec(
    outerElevation = 14f,
    innerElevation = 6f,
    edgeHighlightAlpha = 0.075f,
    rimStrengthAlpha = 0.10f,
    ambientAlpha = 0.05f,
    spotAlpha = 0.10f,
    useSurfaceTint = false,
)
private val DarkFlowDockHazeSpec = FlowDockHazeSpec(
    outerElevation = 18f,
    innerElevation = 7f,
    edgeHighlightAlpha = 0.32f,
    rimStrengthAlpha = 0.24f,
    ambientAlpha = 0.08f,
    spotAlpha = 0.14f,
    useSurfaceTint = true,
)

/**
 * Clamps the width fraction to [MinimumFlowDockWidthFraction]..1 and falls back to the
 * default for NaN or infinite values.
 */
internal fun normalizedFlowDockWidthFraction(widthFraction: Float): Float =
    if (widthFraction.isFinite()) {
        // For example, 0.3 becomes 0.5 and 1.4 becomes 1, while NaN returns 0.76.
        widthFraction.coerceIn(MinimumFlowDockWidthFraction, 1f)
    } else {
        DefaultFlowDockWidthFraction
    }

/** True when the active tab is too narrow to fit the icon next to its label. */
internal fun shouldHideFlowDockActiveIcon(
    activeTabWidthDp: Float,
    labelWidthDp: Float,
): Boolean =
    activeTabWidthDp.isFinite() &&
        labelWidthDp.isFinite() &&
        activeTabWidthDp < labelWidthDp + FlowDockIconAndSpacingWidthDp

/**
 * The pill is filled with primary, which is why flowDockTabContentColor moves a fully active tab's
 * content toward onPrimary.
 */
internal fun flowDockIndicatorColor(colors: ErmColors): Color = colors.primary

/**
 * Blends the tab content from the inactive to the active color as the tab activates;
 * disabled tabs use the dim ink color.
 */
internal fun flowDockTabContentColor(
    colors: ErmColors,
    activation: Float,
    enabled: Boolean,
): Color = if (enabled) {
    // At activation 0.5 the content sits halfway between inkSoft and onPrimary; values outside
    // 0..1 are clamped first.
    lerp(colors.inkSoft, colors.onPrimary, activation.coerceIn(0f, 1f))
} else {
    colors.inkDim
}

/**
 * Gives accessibility text only for a badge on a tab that is not selected; null tells FlowDockPill
 * to leave stateDescription unset.
 */
internal fun flowDockBadgeStateDescription(showBadge: Boolean, selected: Boolean): String? =
    if (showBadge && !selected) {
        "Есть обновление"
    } else {
        null
    }

/**
 * A tab is fully active at its own index and fades linearly to 0 one index away; with position
 * 1.25, tab 1 gets 0.75, tab 2 gets 0.25 and tab 0 is clamped from -0.25 to 0.
 */
internal fun flowDockTabActivation(indicatorPosition: Float, tabIndex: Int): Float =
    (1f - abs(indicatorPosition - tabIndex)).coerceIn(0f, 1f)

/**
 * Linear interpolation between the two widths; inactive 97, active 98 and activation 0.5 give
 * 97.5.
 */
internal fun flowDockTabWidthDp(inactiveWidthDp: Float, activeWidthDp: Float, activation: Float): Float =
    inactiveWidthDp + (activeWidthDp - inactiveWidthDp) * activation.coerceIn(0f, 1f)

internal fun bottomIslandShadowColors(
    colors: ErmColors,
    depth: ErmDepthTokens,
    hazeSpec: FlowDockHazeSpec,
): BottomIslandShadowColors =
    when {
        // Depth on and no surface tint (the light spec): depth's shadow color with the spec's own
        // alphas.
        depth.enabled && !hazeSpec.useSurfaceTint ->
            BottomIslandShadowColors(
                ambient = depth.shadowColor.copy(alpha = hazeSpec.ambientAlpha),
                spot = depth.shadowColor.copy(alpha = hazeSpec.spotAlpha),
            )
        // Depth on with surface tint (the dark spec): the depth tokens supply both the alphas and
        // an accent spot color.
        depth.enabled ->
            BottomIslandShadowColors(
                ambient = depth.shadowColor.copy(alpha = depth.ambientAlpha),
                spot = depth.accentShadowColor.copy(alpha = depth.spotAlpha),
            )
        // Depth off, dark spec: the shadow is tinted from the surface and line colors instead of
        // ink.
        hazeSpec.useSurfaceTint ->
            BottomIslandShadowColors(
                ambient = colors.surface2.copy(alpha = hazeSpec.ambientAlpha),
                spot = colors.lineHi.copy(alpha = hazeSpec.spotAlpha),
            )
        else ->
            BottomIslandShadowColors(
                ambient = colors.ink.copy(alpha = hazeSpec.ambientAlpha),
                spot = colors.ink.copy(alpha = hazeSpec.spotAlpha),
            )
    }

/**
 * Builds every color and brush the dock and indicator use from one theme pair; FlowDock remembers
 * the result per colors and depth, so it runs again only when the theme changes.
 */
private fun flowDockVisuals(colors: ErmColors, depth: ErmDepthTokens): FlowDockVisuals {
    // The background's luminance picks the spec: above 0.5 counts as a light theme.
    val hazeSpec = flowDockHazeSpec(isLightTheme = colors.bg.luminance() > 0.5f)
    val hazeShadows = bottomIslandShadowColors(colors, depth, hazeSpec)
    val emergedSurface = emergedSurfaceColor(colors.bg, colors.paper, 1.08f)
    // The highlight and shadow stops are scaled down (0.72 and 0.76) so the gradient stays close
    // to the base surface.
    val highlightSurface = lerp(
        start = emergedSurface,
        stop = depth.highlightColor,
        fraction = depth.surfaceHighlightBlend * 0.72f,
    )
    val shadowSurface = lerp(
        start = emergedSurface,
        stop = depth.shadowColor,
        fraction = depth.surfaceShadeBlend * 0.76f,
    )
    val highlightBorder = lerp(
        start = colors.lineHi,
        stop = depth.highlightColor,
        fraction = depth.edgeHighlightBlend,
    )
    return FlowDockVisuals(
        hazeSpec = hazeSpec,
        hazeAmbientColor = hazeShadows.ambient,
        hazeSpotColor = hazeShadows.spot,
        dockGradient = if (depth.enabled) {
            Brush.linearGradient(
                colors = listOf(highlightSurface, emergedSurface, shadowSurface),
            )
        } else {
            Brush.verticalGradient(
                colors = listOf(
                    colors.paper,
                    colors.surface1,
                ),
            )
        },
        dockBorderColor = if (depth.enabled) {
            highlightBorder.copy(alpha = 0.40f)
        } else {
            colors.lineHi.copy(alpha = 0.40f)
        },
        indicatorAmbientColor = if (depth.enabled) {
            depth.shadowColor.copy(alpha = depth.ambientAlpha * 0.72f)
        } else {
            colors.accent.copy(alpha = 0.22f)
        },
        indicatorSpotColor = if (depth.enabled) {
            depth.accentShadowColor.copy(alpha = depth.spotAlpha * 0.76f)
        } else {
            colors.accent.copy(alpha = 0.28f)
        },
        indicatorColor = flowDockIndicatorColor(colors),
        indicatorBorderColor = if (depth.enabled) {
            // Pearl style gets a brighter indicator rim.
            val borderAlpha = if (depth.pearlStyle) 0.72f else 0.52f
            highlightBorder.copy(alpha = borderAlpha)
        } else {
            FlowDockIndicatorBorderColor
        },
    )
}

@Composable
fun FlowDock(
    modifier: Modifier = Modifier,
    selected: String,
    indicatorPosition: () -> Float,
    showBadges: Boolean = false,
    widthFraction: Float = DefaultFlowDockWidthFraction,
    enabled: Boolean = true,
    isSheenEnabled: () -> Boolean = { true },
    onTab: (String) -> Unit,
) {
    val colors = LocalErmColors.current
    val depth = LocalErmDepth.current
    // Label widths are measured once per text measurer and density, not on every frame of the
    // indicator animation.
    val visuals = remember(colors, depth) { flowDockVisuals(colors, depth) }
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Single-line label widths per route, plus a small allowance.
    val labelMetrics = remember(textMeasurer, density) {
        // Adds 4dp to each measured single-line width; a missing tab list leaves maximumWidth at
        // 0dp.
        val widths = MainTab.items.associate { tab ->
            val width = with(density) {
                textMeasurer.measure(
                    AnnotatedString(tab.label),
                    FlowDockLabelStyle,
                    maxLines = 1,
                ).size.width.toDp() + 4.dp
            }
            tab.route to width
        }
        FlowDockLabelMetrics(
            widths = widths,
            maximumWidth = widths.values.maxOrNull() ?: 0.dp,
        )
    }
    // Light theme with elevationScale 1 gives 14dp; dark gives 18dp.
    val dockElevation = (visuals.hazeSpec.outerElevation * depth.elevationScale).dp
    val dockModifier = modifier
        .widthIn(max = 520.dp)
        .fillMaxWidth(normalizedFlowDockWidthFraction(widthFraction))
        .shadow(
            elevation = dockElevation,
            shape = FlowDockShape,
            clip = false,
            ambientColor = visuals.hazeAmbientColor,
            spotColor = visuals.hazeSpotColor,
        )
        .clip(FlowDockShape)
        .background(visuals.dockGradient, FlowDockShape)
        .metallicOutline(
            shape = FlowDockShape,
            color = visuals.dockBorderColor,
            accentColor = colors.primary,
            strength = FlowDockGlowCoverage,
        )
        .padding(6.dp)
    // The 6dp padding sits in the modifier chain before this box, so maxWidth here is the space
    // inside the padding.
    BoxWithConstraints(modifier = dockModifier) {
        val itemGap = (FlowDockItemGap * (MainTab.items.size - 1))
        val compactInactiveWidth = 48.dp
        // The extra 38dp covers the 36dp of icon, spacer and padding plus 2dp, so an unconstrained
        // expanded tab always keeps its icon.
        val preferredExpandedWidth = labelMetrics.maximumWidth + 38.dp
        // The expanded tab may only grow as far as it leaves two inactive tabs at their
        // compact width, but never below the compact width itself.
        val maximumExpandedWidth = (
            maxWidth -
                itemGap -
                (compactInactiveWidth * 2f)
            ).coerceAtLeast(compactInactiveWidth)
        // Example: maxWidth 300dp, three tabs (8dp of gaps), widest label 60dp. Preferred is 98dp
        // and the cap is 300 - 8 - 96 = 196dp, so the expanded width is 98dp.
        val expandedWidth = preferredExpandedWidth.coerceIn(compactInactiveWidth, maximumExpandedWidth)
        // Continuing with a 60dp label: at maxWidth 190dp the cap becomes 86dp, and since 86 < 60
        // + 36 the active icon collapses.
        val hideActiveIcon = shouldHideFlowDockActiveIcon(
            activeTabWidthDp = expandedWidth.value,
            labelWidthDp = labelMetrics.maximumWidth.value,
        )
        // Half of what is left goes to each inactive tab; in the 300dp example (300 - 8 - 98) / 2
        // = 97dp. Expanded plus two inactive widths plus the gaps add up to maxWidth when the
        // strip holds three tabs.
        val inactiveWidth = (maxWidth - itemGap - expandedWidth) / 2f
        // One index step equals an inactive tab plus a gap, so at position 1 the indicator sits at
        // 101dp and at position 2 at 202dp, which is where the active tab starts.
        val stepPx = with(density) { (FlowDockItemGap + inactiveWidth).toPx() }

        // The indicator comes first in this box, so it is drawn underneath the tab strip.
        FlowDockIndicator(
            indicatorPosition = indicatorPosition,
            isSheenEnabled = isSheenEnabled,
            stepPx = stepPx,
            width = expandedWidth,
            enabled = enabled,
            colors = colors,
            depth = depth,
            visuals = visuals,
        )
        FlowDockTabStrip(
            indicatorPosition = indicatorPosition,
            selected = selected,
            expandedWidth = expandedWidth,
            inactiveWidth = inactiveWidth,
            labelMetrics = labelMetrics,
            hideActiveIcon = hideActiveIcon,
            showBadges = showBadges,
            enabled = enabled,
            onTab = onTab,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

private const val FlowDockGlowCoverage = 0.18f

@Composable
private fun FlowDockIndicator(
    indicatorPosition: () -> Float,
    isSheenEnabled: () -> Boolean,
    stepPx: Float,
    width: Dp,
    enabled: Boolean,
    colors: ErmColors,
    depth: ErmDepthTokens,
    visuals: FlowDockVisuals,
) {
    // Read during composition, so a change of the sheen flag recomposes the indicator.
    val sheenActive = isSheenEnabled()
    // The offset lambda runs while the box is placed, so indicatorPosition changes move the pill
    // without recomposing it.
    val indicatorModifier = Modifier
        .offset { IntOffset(x = (stepPx * indicatorPosition()).roundToInt(), y = 0) }
        .width(width)
        .height(54.dp)
    // Scaled like the dock's own elevation, so depth tokens with elevationScale 0 drop the
    // indicator shadow too.
    val elevation = 4.dp * depth.elevationScale
    Box(
        modifier = indicatorModifier
            .shadow(
                elevation = elevation,
                shape = FlowDockPillShape,
                ambientColor = visuals.indicatorAmbientColor,
                spotColor = visuals.indicatorSpotColor,
            )
            .clip(FlowDockPillShape)
            .background(visuals.indicatorColor, FlowDockPillShape)
            .metallicOutline(
                shape = FlowDockPillShape,
                color = visuals.indicatorBorderColor,
                accentColor = colors.glow,
                strokeWidth = 0.8.dp,
                strength = 0.22f,
            )
            // The sheen only runs while the dock is enabled and the caller allows it.
            .ambientSheen(
                shape = FlowDockPillShape,
                role = AmbientSheenRole.Navigation,
                enabled = enabled && sheenActive,
            ),
    )
}

@Composable
@Suppress("LongParameterList")
private fun FlowDockTabStrip(
    indicatorPosition: () -> Float,
    selected: String,
    expandedWidth: Dp,
    inactiveWidth: Dp,
    labelMetrics: FlowDockLabelMetrics,
    hideActiveIcon: Boolean,
    showBadges: Boolean,
    enabled: Boolean,
    onTab: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read during composition, so every change of the position recomposes the strip and updates
    // each tab's width and activation.
    val activePosition = indicatorPosition()
    // Lets each remembered click lambda call the latest onTab without being recreated when the
    // caller passes a new one.
    val currentOnTab = rememberUpdatedState(onTab)
    Row(
        modifier = modifier,
        horizontalArrangement = FlowDockItemArrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MainTab.items.forEachIndexed { index, tab ->
            val activation = flowDockTabActivation(activePosition, index)
            // Keyed on the route, so every tab keeps one stable click lambda across
            // recompositions.
            val onClick = remember(tab.route) { { currentOnTab.value(tab.route) } }
            FlowDockPill(
                tab = tab,
                activation = activation,
                selected = selected == tab.route,
                labelWidth = labelMetrics.widths.getValue(tab.route),
                hideIcon = hideActiveIcon,
                showBadge = showBadges && tab.route == "fentatro" && selected != tab.route,
                enabled = enabled,
                modifier = Modifier.width(
                    flowDockTabWidthDp(inactiveWidth.value, expandedWidth.value, activation).dp,
                ),
                onClick = onClick,
            )
        }
    }
}

internal fun flowDockHazeSpec(isLightTheme: Boolean): FlowDockHazeSpec =
    if (isLightTheme) LightFlowDockHazeSpec else DarkFlowDockHazeSpec

@Composable
@Suppress("LongParameterList")
private fun FlowDockPill(
    tab: MainTab,
    activation: Float,
    selected: Boolean,
    labelWidth: Dp,
    hideIcon: Boolean = false,
    showBadge: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    val contentColor = flowDockTabContentColor(colors, activation, enabled)
    val interactionSource = remember { MutableInteractionSource() }
    val indication = LocalIndication.current
    // With hideIcon the icon shrinks as the tab activates: activation 1 gives width and alpha 0,
    // while inactive tabs (activation 0) keep the full icon.
    val iconScale = if (hideIcon) 1f - activation else 1f
    // The narrower padding goes with a hidden icon, leaving more room for the label.
    val horizontalPadding = if (hideIcon) 2.dp else 6.dp
    Box(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .confidentPress(interactionSource, enabled, 0.98f)
                .clip(FlowDockPillShape)
                .selectable(
                    selected = selected,
                    interactionSource = interactionSource,
                    indication = indication,
                    enabled = enabled,
                    role = Role.Tab,
                    onClick = onClick,
                )
                .semantics {
                    // Badge text is only set when flowDockBadgeStateDescription returns a value,
                    // so tabs without a badge report no extra state.
                    val description = flowDockBadgeStateDescription(showBadge, selected)
                    if (description != null) {
                        stateDescription = description
                    }
                }
                .padding(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .width(19.dp * iconScale)
                    .height(19.dp)
                    .clipToBounds(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = tab.icon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(19.dp)
                        .alpha(iconScale),
                    tint = contentColor,
                )
            }
            // The gap between icon and label vanishes when the tab is inactive or when its icon is
            // hidden.
            Spacer(Modifier.width(5.dp * activation * iconScale))
            // The label box grows from 0 to the measured label width as activation rises, and
            // clipping hides the text that does not fit yet.
            Box(
                modifier = Modifier
                    .width(labelWidth * activation)
                    .clipToBounds(),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = tab.label,
                    modifier = Modifier.alpha(activation),
                    color = contentColor,
                    softWrap = false,
                    maxLines = 1,
                    style = FlowDockLabelStyle,
                )
            }
        }
        // Each tween lasts 180ms unless motionDurationMillis changes it for the reduce-animations
        // setting; the badge fades and scales in from 0.72 and out to 0.82.
        AnimatedVisibility(
            visible = showBadge,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 6.dp, end = 10.dp),
            enter = fadeIn(
                animationSpec = tween(
                    durationMillis = motionDurationMillis(reduceAnimations, 180),
                    easing = FentatroMotion.standardEasing,
                ),
            ) + scaleIn(
                animationSpec = tween(
                    durationMillis = motionDurationMillis(reduceAnimations, 180),
                    easing = FentatroMotion.standardEasing,
                ),
                initialScale = 0.72f,
            ),
            exit = fadeOut(
                animationSpec = tween(
                    durationMillis = motionDurationMillis(reduceAnimations, 180),
                    easing = FentatroMotion.exitEasing,
                ),
            ) + scaleOut(
                animationSpec = tween(
                    durationMillis = motionDurationMillis(reduceAnimations, 180),
                    easing = FentatroMotion.exitEasing,
                ),
                targetScale = 0.82f,
            ),
        ) {
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .background(
                        color = colors.primary,
                        shape = CircleShape,
                    ),
            )
        }
    }
}

/**
 * Turns pager state into the fractional index the dock expects; page 1 with offset 0.3 in a
 * three-page pager gives 1.3.
 */
internal fun mainTabIndicatorPosition(
    currentPage: Int,
    currentPageOffsetFraction: Float,
    pageCount: Int,
): Float {
    // With zero or one page there is nothing to slide between, so the indicator stays on the first
    // tab.
    if (pageCount <= 1) {
        return 0f
    }
    // Clamping keeps over-scroll inside the range; page 2 with offset 0.2 and three pages gives
    // 2.2, which becomes 2.
    return (currentPage + currentPageOffsetFraction).coerceIn(0f, (pageCount - 1).toFloat())
}
