/*
 * Shows a three-step onboarding tour that dims the screen, cuts a rounded hole around one target
 * and places a text bubble with an arrow and Skip/Next buttons beside it. Pure helper functions
 * decide whether the tour is shown, whether anchor bounds are still tracked, which step comes next
 * and where the bubble goes. The overlay composable receives the current step index and the
 * target's window bounds from its caller and converts those bounds into popup-local pixels. It
 * then gets a placement from fentatroCoachPlacement and draws the scrim, the arrow and the bubble
 * in that order. The popup is pinned to the window origin so these coordinates line up, and step
 * changes happen only when the caller reacts to onNext.
 */
package com.fentatro.app.ui.fentatro

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis
import com.fentatro.app.ui.theme.softNeumorphicSurface
import kotlin.math.roundToInt

/**
 * Steps in display order. The overlay builds its "n из size" counter from this list's size and
 * treats lastIndex as the final step, so adding or reordering entries changes both. Each target
 * also needs a branch in the overlay's radius `when`.
 */
val fentatroCoachSteps: List<FentatroCoachStep> = listOf(
    FentatroCoachStep(
        FentatroCoachTarget.AddWidgets,
        "Собери свой экран",
        "Здесь можно добавить нужные карточки."
    ),
    FentatroCoachStep(
        FentatroCoachTarget.Connections,
        "Подключи сервисы",
        "Почта, календарь и здоровье подключаются здесь."
    ),
    FentatroCoachStep(
        FentatroCoachTarget.CustomizeWidgets,
        "Настрой под себя",
        "Удерживай карточку, чтобы переместить её или изменить размер."
    )
)

/**
 * Every gate must hold. completion must be exactly false, so a null (not yet known) completion
 * keeps the tour hidden, just as true does.
 */
fun shouldShowFentatroCoachMarks(
    isActive: Boolean,
    isHome: Boolean,
    workspaceReady: Boolean,
    completion: Boolean?,
    anchorsReady: Boolean,
    blockingSurfaceVisible: Boolean
): Boolean = isActive && isHome && workspaceReady && completion == false &&
    anchorsReady && !blockingSurfaceVisible

/**
 * Tracking runs before the tour starts, or while a started tour is visible. A started tour that is
 * hidden stops tracking, and a null completion stops it as well.
 */
fun shouldTrackFentatroCoachAnchors(
    isActive: Boolean,
    completion: Boolean?,
    coachMarksStarted: Boolean,
    coachMarksVisible: Boolean
): Boolean = isActive && completion == false && (!coachMarksStarted || coachMarksVisible)

/**
 * Returns null once past the end. With total 3, current 0 gives 1 and current 2 gives 3, which is
 * outside 0 until 3, so the result is null. A total of 0 always yields null.
 */
fun nextFentatroCoachStep(current: Int, total: Int): Int? =
    (current + 1).takeIf { it in 0 until total }

/**
 * Works entirely in container pixels. Every input is clamped to be non-negative first, so odd
 * sizes cannot produce an inverted range in the coerceIn calls below.
 */
fun fentatroCoachPlacement(
    containerWidthPx: Float,
    containerHeightPx: Float,
    target: Rect,
    preferredBubbleWidthPx: Float,
    estimatedBubbleHeightPx: Float,
    edgePaddingPx: Float,
    anchorGapPx: Float
): FentatroCoachPlacement {
    val width = containerWidthPx.coerceAtLeast(0f)
    val height = containerHeightPx.coerceAtLeast(0f)
    // Capping the edge at half the width keeps the two margins from crossing, which keeps maxRight
    // at or above edge.
    val edge = edgePaddingPx.coerceAtLeast(0f).coerceAtMost(width / 2f)
    // Example: width 400 and edge 16 allow at most 368 px, so a preferred width of 320 stays 320.
    val bubbleWidth = preferredBubbleWidthPx.coerceIn(0f, (width - edge * 2f).coerceAtLeast(0f))
    val maxRight = width - edge
    // The lower bound of edge keeps the coerceIn range on the next line valid when the bubble
    // fills the whole usable width.
    val maxLeft = (maxRight - bubbleWidth).coerceAtLeast(edge)
    // Centres the bubble on the target, then clamps it. With width 400 and bubble 320, maxLeft is
    // 64. A target centred at x 40 gives 40 − 160 = −120, which is clamped to 16.
    val bubbleLeft = (target.center.x - bubbleWidth / 2f).coerceIn(edge, maxLeft)
    val bubbleHeight = estimatedBubbleHeightPx.coerceAtLeast(0f)
    val gap = anchorGapPx.coerceAtLeast(0f)
    val spaceBelow = (height - edge - target.bottom - gap).coerceAtLeast(0f)
    val spaceAbove = (target.top - gap - edge).coerceAtLeast(0f)
    // Prefer below; go above only when it fits there, or when there is more room above.
    val below = bubbleHeight <= spaceBelow || (bubbleHeight > spaceAbove && spaceBelow >= spaceAbove)
    // The bubble's height limit is the room on the chosen side, and the overlay scrolls content
    // past it. Example: height 800, edge 16, gap 34, target top 600 and bottom 700 give spaceBelow
    // 50 and spaceAbove 550. A 174 px bubble goes above, with a maximum of 550.
    val maxHeight = if (below) spaceBelow else spaceAbove
    val clampedHeight = bubbleHeight.coerceAtMost(maxHeight)
    // Below, the top sits one gap past the target. Above, the bubble's bottom sits one gap over
    // the target; in the example that is 600 − 34 − 174 = 392, clamped to at least edge.
    val top = if (below) {
        target.bottom + gap
    } else {
        (target.top - gap - clampedHeight).coerceAtLeast(edge)
    }
    return FentatroCoachPlacement(
        bubbleLeftPx = bubbleLeft,
        bubbleTopPx = top,
        bubbleWidthPx = bubbleWidth,
        bubbleMaxHeightPx = maxHeight,
        arrowCenterXPx = target.center.x.coerceIn(edge, maxRight),
        bubbleBelowTarget = below
    )
}

@Composable
internal fun FentatroCoachMarksOverlay(
    stepIndex: Int,
    targetBoundsInWindow: Rect,
    onNext: () -> Unit,
    onSkip: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    val density = LocalDensity.current
    // The index is clamped into range, so an out-of-range stepIndex shows the nearest step instead
    // of throwing.
    val step = fentatroCoachSteps[stepIndex.coerceIn(fentatroCoachSteps.indices)]
    // A new requester is created per step, and the effect at the end requests focus on it.
    val bubbleFocusRequester = remember(stepIndex) { FocusRequester() }
    // Stays null until the first layout pass. Content below returns early until then, so nothing
    // is drawn before the origin is known.
    var overlayOrigin by remember { mutableStateOf<Offset?>(null) }
    // Reset when the step changes: it starts false unless animations are reduced, and the effect
    // then sets it true. This drives reveal toward 1.
    var appeared by remember(stepIndex) { mutableStateOf(reduceAnimations) }
    LaunchedEffect(stepIndex, reduceAnimations) {
        appeared = true
    }
    // reveal scales the scrim alpha, the arrow tint and the bubble's alpha and scale. Its duration
    // comes from motionDurationMillis with a base of 180.
    val reveal by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        animationSpec = tween(
            motionDurationMillis(reduceAnimations, 180),
            easing = FentatroMotion.standardEasing
        ),
        label = "fentatro-coach-reveal"
    )
    // Back reaches onDismiss through the focused popup's own back dismissal, or through this
    // handler otherwise. Outside-click dismissal is turned off below.
    BackHandler(onBack = onDismiss)
    // The popup is focusable so it takes focus and back presses. Clipping is off so it can cover
    // the whole window, and the position provider returns a zero offset.
    Popup(
        popupPositionProvider = FullWindowFentatroCoachPopupPositionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            clippingEnabled = false
        )
    ) {
        BoxWithConstraints(
            modifier = modifier
                .fillMaxSize()
                .onGloballyPositioned { overlayOrigin = it.positionInWindow() }
        ) {
            // Converts the target's window bounds into overlay-local pixels. Example: a window top
            // of 300 with an origin y of 24 becomes 276.
            val origin = overlayOrigin ?: return@BoxWithConstraints
            val target = Rect(
                left = targetBoundsInWindow.left - origin.x,
                top = targetBoundsInWindow.top - origin.y,
                right = targetBoundsInWindow.right - origin.x,
                bottom = targetBoundsInWindow.bottom - origin.y
            )
            val viewportWidth = constraints.maxWidth.toFloat()
            val viewportHeight = constraints.maxHeight.toFloat()
            val margin = with(density) { 16.dp.toPx() }
            val preferredBubbleWidth = with(density) { 320.dp.toPx() }
            // fontScale is floored at 1, so larger text grows the estimate but smaller text never
            // shrinks it. At density 2 and font scale 1.3, 174 dp becomes 348 × 1.3 = 452.4 px,
            // then it is capped to the viewport height minus both margins.
            val fontScale = density.fontScale.coerceAtLeast(1f)
            val estimatedBubbleHeight = (with(density) { 174.dp.toPx() } * fontScale)
                .coerceAtMost(viewportHeight - (margin * 2))
                .coerceAtLeast(0f)
            val anchorGap = with(density) { 34.dp.toPx() }
            val placement = fentatroCoachPlacement(
                containerWidthPx = viewportWidth,
                containerHeightPx = viewportHeight,
                target = target,
                preferredBubbleWidthPx = preferredBubbleWidth,
                estimatedBubbleHeightPx = estimatedBubbleHeight,
                edgePaddingPx = margin,
                anchorGapPx = anchorGap
            )
            // The hole extends 3 dp past the target on every side and is clamped to the viewport.
            val holePadding = with(density) { 3.dp.toPx() }
            val holeRect = Rect(
                left = (target.left - holePadding).coerceAtLeast(0f),
                top = (target.top - holePadding).coerceAtLeast(0f),
                right = (target.right + holePadding).coerceAtMost(viewportWidth),
                bottom = (target.bottom + holePadding).coerceAtMost(viewportHeight)
            )
            // Semantics are cleared so screen readers skip the scrim.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .clearAndSetSemantics { }
            ) {
                val scrim = Color.Black.copy(alpha = 0.56f * reveal)
                // For the first two targets, half the smaller side gives fully rounded ends. A 48
                // × 48 hole has radius 24 and becomes a circle.
                val radius = when (step.target) {
                    FentatroCoachTarget.AddWidgets,
                    FentatroCoachTarget.Connections -> holeRect.minDimension / 2f
                    FentatroCoachTarget.CustomizeWidgets -> 26.dp.toPx()
                }
                // With EvenOdd filling, the inner round rect cancels out of the full rectangle, so
                // only the area outside the hole is dimmed.
                val holePath = Path().apply {
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(0f, 0f, size.width, size.height))
                    addRoundRect(RoundRect(holeRect, CornerRadius(radius, radius)))
                }
                drawPath(path = holePath, color = scrim)
            }
            // A full-size layer with an empty tap handler swallows taps anywhere on the overlay,
            // including inside the hole. Only the bubble, drawn later and above it, reacts to
            // touches.
            Spacer(
                Modifier
                    .fillMaxSize()
                    .pointerInput(stepIndex) {
                        detectTapGestures(onTap = { })
                    }
                    .clearAndSetSemantics { }
            )
            val arrowSize = 28.dp
            // The arrow points up when the bubble sits below the target, toward the target.
            val arrowIcon = if (placement.bubbleBelowTarget) {
                Icons.Outlined.KeyboardArrowUp
            } else {
                Icons.Outlined.KeyboardArrowDown
            }
            Icon(
                imageVector = arrowIcon,
                contentDescription = null,
                modifier = Modifier
                    .offset {
                        // Centres the 28 dp icon on arrowCenterXPx. Below, it starts 3 dp under
                        // the target. Above, it starts 31 dp over the target (28 dp icon + 3 dp),
                        // so it ends 3 dp short of it. Both fit inside the 34 dp anchor gap.
                        IntOffset(
                            x = (placement.arrowCenterXPx - with(density) { arrowSize.toPx() / 2f }).roundToInt(),
                            y = if (placement.bubbleBelowTarget) {
                                (target.bottom + with(density) { 3.dp.toPx() }).roundToInt()
                            } else {
                                (target.top - with(density) { 31.dp.toPx() }).roundToInt()
                            }
                        )
                    }
                    .size(arrowSize)
                    .clearAndSetSemantics { },
                tint = colors.accent.copy(alpha = reveal)
            )
            // Width and the height cap come from the placement. verticalScroll follows heightIn,
            // so text taller than bubbleMaxHeightPx scrolls instead of overflowing.
            val bubbleContainerModifier = Modifier
                .offset {
                    IntOffset(
                        x = placement.bubbleLeftPx.roundToInt(),
                        y = placement.bubbleTopPx.roundToInt()
                    )
                }
                .width(with(density) { placement.bubbleWidthPx.toDp() })
                .heightIn(max = with(density) { placement.bubbleMaxHeightPx.toDp() })
                .verticalScroll(rememberScrollState())
                .graphicsLayer {
                    alpha = reveal
                    // Grows from 0.97 at reveal 0 to 1.0 at reveal 1, scaling from the top centre.
                    scaleX = 0.97f + (0.03f * reveal)
                    scaleY = 0.97f + (0.03f * reveal)
                    transformOrigin = TransformOrigin(0.5f, 0f)
                }
            // The focus requester and focusable are on the bubble itself so the effect below can
            // move focus there. paneTitle and a polite live region let accessibility services
            // announce each step.
            val bubbleModifier = bubbleContainerModifier.softNeumorphicSurface(
                color = colors.card,
                outlineColor = colors.line,
                shape = RoundedCornerShape(24.dp),
                elevation = 12.dp
            )
                .focusRequester(bubbleFocusRequester)
                .focusable()
                .semantics {
                    paneTitle = "Подсказка по вкладке Ермолай"
                    liveRegion = LiveRegionMode.Polite
                }
                .padding(start = 20.dp, top = 17.dp, end = 14.dp, bottom = 10.dp)
            Column(
                modifier = bubbleModifier,
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The counter is 1-based and built from stepIndex and the list size.
                Text(
                    text = "${stepIndex + 1} из ${fentatroCoachSteps.size}",
                    color = colors.accentForeground,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = step.title,
                    color = colors.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = step.message,
                    color = colors.inkSoft,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = onSkip) {
                        Text("Пропустить", color = colors.inkMute)
                    }
                    // Both labels call onNext; the caller decides what happens after the last
                    // step, where nextFentatroCoachStep returns null.
                    TextButton(onClick = onNext) {
                        Text(
                            text = if (stepIndex == fentatroCoachSteps.lastIndex) "Понятно" else "Далее",
                            color = colors.accentForeground,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // Keyed on stepIndex and target, so focus is requested again when the step or the
            // target's local bounds change.
            LaunchedEffect(stepIndex, target) {
                bubbleFocusRequester.requestFocus()
            }
        }
    }
}

/**
 * Returns the bounds unchanged.
 */
fun fentatroCoachWidgetAnchor(bounds: Rect): Rect = bounds

/**
 * Places the coach popup at the window origin, so its content can lay the bubble out in window
 * coordinates.
 */
internal object FullWindowFentatroCoachPopupPositionProvider : PopupPositionProvider {
    /**
     * Ignores every argument and places the popup at the window's top-left. The overlay still
     * measures its own origin rather than assuming it is zero.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset.Zero
}
