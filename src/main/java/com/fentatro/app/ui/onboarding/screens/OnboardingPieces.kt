/*
 * Builds the shared onboarding visuals in Jetpack Compose: a page scaffold plus small styled text
 * and logo pieces. OnboardingPage layers a Canvas glow under a padded Column, puts a header row of
 * PageBadge and a page-dependent status text on top, and then runs the caller's content below a
 * fixed gap. The other pieces stand alone and can be placed inside that content. Every color is
 * read from LocalErmColors.current, so all of it follows whatever theme provides that composition
 * local.
 */
package com.fentatro.app.ui.onboarding.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.fentatro.app.ui.theme.LocalErmColors
import kotlin.math.max

/**
 * Обёртка страницы: радиальное свечение на фоне, хедер с бейджем, контент поверх.
 */
@Composable
internal fun OnboardingPage(
    page: Int,
    label: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val accent = LocalErmColors.current.accent
    Box(Modifier.fillMaxSize()) {
        // Свечение акцентного цвета внизу экрана
        Canvas(Modifier.fillMaxSize()) {
            // The gradient and the drawn circle share one center and radius, so the fade reaches
            // full transparency exactly at the circle's edge. On a 400x800 canvas the center is at
            // (200, 656) and the radius is 260.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(accent.copy(alpha = 0.18f), Color.Transparent),
                    center = Offset(size.width / 2f, size.height * 0.82f),
                    radius = size.minDimension * 0.65f,
                ),
                radius = size.minDimension * 0.65f,
                center = Offset(size.width / 2f, size.height * 0.82f),
            )
        }
        // The Column is declared after the Canvas, so the Box draws it on top of the glow.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 24.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PageBadge(label)
                // The weighted Spacer takes all leftover width, which pushes the status text to
                // the right edge of the header.
                Spacer(Modifier.weight(1f))
                Text(
                    text = when (page) {
                        1 -> "v.1.0 beta"
                        5 -> "● защищено"
                        else -> "● online"
                    },
                    color = if (page == 1) LocalErmColors.current.inkDim else LocalErmColors.current.accentForeground,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(36.dp))
            // The content lambda runs inside this Column's ColumnScope, after the header and the
            // 36dp gap.
            content()
        }
    }
}

@Composable
internal fun PageBadge(label: String) {
    // RoundedCornerShape(100) takes a percentage, so the corners round fully into a pill whatever
    // the badge's size. The same shape is passed to both background and border so their outlines
    // match.
    Row(
        modifier = Modifier
            .background(LocalErmColors.current.paper, RoundedCornerShape(100))
            .border(1.dp, LocalErmColors.current.line, RoundedCornerShape(100))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label.uppercase(),
            color = LocalErmColors.current.inkSoft,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Логотип «е с точкой» на плитке с тенью. */
@Composable
fun FentatroLogoMark(modifier: Modifier = Modifier, size: Int = 38) {
    // Every dimension below scales from size. At the default 38 the corners are 12.16dp, the
    // shadow is 3.8dp, the glyph is 22.04sp, and the dot sits 6.08dp from the top.
    val shape = RoundedCornerShape((size * 0.32f).dp)
    Box(
        modifier = modifier
            .size(size.dp)
            .shadow(size * 0.1.dp, shape)
            .background(LocalErmColors.current.paper, shape)
            .border(1.dp, LocalErmColors.current.lineHi, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The small y offset nudges the glyph down slightly within the centered tile. The dot Box
        // that follows is drawn above it.
        Text(
            "е",
            color = LocalErmColors.current.ink,
            fontSize = (size * 0.58f).sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.offset(y = (size * 0.02f).dp),
        )
        // акцентная точка
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (size * 0.16f).dp)
                .size(max(3.2f, size * 0.115f).dp)
                .background(LocalErmColors.current.primary, CircleShape),
        )
    }
}

/** Крупный заголовок с «accent-словом» в акцентном цвете и необязательным окончанием. */
@Composable
internal fun BigTitle(prefix: String, accent: String, suffix: String = "") {
    val accentColor = LocalErmColors.current.accentForeground
    Text(
        text = buildAnnotatedString {
            append(prefix)
            // Only the accent segment gets a span. The prefix and suffix keep the Text's base ink
            // color, and the default empty suffix adds nothing.
            withStyle(SpanStyle(color = accentColor)) { append(accent) }
            append(suffix)
        },
        color = LocalErmColors.current.ink,
        fontSize = 46.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 50.sp,
    )
}

/** Лид-абзац. */
@Composable
internal fun Lede(text: String) {
    Text(text = text, color = LocalErmColors.current.inkSoft, fontSize = 15.sp, lineHeight = 22.sp)
}

/** Карточка пояснения с заголовком и текстом. */
@Composable
internal fun InfoCard(title: String, body: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LocalErmColors.current.card.copy(alpha = 0.82f), RoundedCornerShape(16.dp))
            .border(1.dp, LocalErmColors.current.line, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Text(text = title, color = LocalErmColors.current.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(text = body, color = LocalErmColors.current.inkSoft, fontSize = 14.sp, lineHeight = 20.sp)
    }
}
