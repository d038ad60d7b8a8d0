/*
 * Renders a placeholder card with an optional round icon badge, a title marked as a heading, a
 * muted subtitle and an optional pill-shaped button, all colored from the theme read through
 * LocalErmColors. Only EmptyStateLayout.Centered gives the larger, centered form. Any other layout
 * value gives smaller, start-aligned sizes, spacing and text. The elevated flag chooses between a
 * soft neumorphic surface and a flat fill with a thin border. A non-null color replaces the
 * accent, icon tint and button color together.
 */
package com.fentatro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.ErmSurfaceDepthRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.ermSurfaceElevation
import com.fentatro.app.ui.theme.softNeumorphicSurface

@Composable
fun EmptyStateCard(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    vector: ImageVector? = Icons.Outlined.AutoAwesome,
    layout: EmptyStateLayout = EmptyStateLayout.Compact,
    elevated: Boolean = true,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    color: Color? = null,
) {
    val colors = LocalErmColors.current
    // A non-null color fills all three roles, so the icon tint matches its badge, whose background
    // is that same color at 12% alpha.
    val accentColor = color ?: colors.accent
    val onAccentColor = color ?: colors.accentForeground
    val actionColor = color ?: colors.primary
    val isCentered = layout == EmptyStateLayout.Centered
    val shape = RoundedCornerShape(if (isCentered) 24.dp else 20.dp)
    // Elevated uses the Card depth role for the neumorphic surface. Otherwise the card color is
    // filled and a 1dp line-colored border at 72% opacity is drawn in the same shape.
    val surfaceModifier = if (elevated) {
        Modifier.softNeumorphicSurface(
            color = colors.card,
            outlineColor = colors.line,
            shape = shape,
            elevation = ermSurfaceElevation(ErmSurfaceDepthRole.Card),
        )
    } else {
        Modifier
            .background(colors.card, shape)
            .border(1.dp, colors.line.copy(alpha = 0.72f), shape)
    }
    // The caller's modifier is applied first, then the surface, then padding. Size constraints
    // therefore apply to the outer card, and the padding sits inside the surface.
    Column(
        modifier = modifier
            .then(surfaceModifier)
            .padding(if (isCentered) 22.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (isCentered) 8.dp else 5.dp),
        horizontalAlignment = if (isCentered) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        // A null vector drops both the badge and the extra spacer below it.
        vector?.let {
            Box(
                modifier = Modifier
                    .size(if (isCentered) 52.dp else 38.dp)
                    .background(accentColor.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = it,
                    contentDescription = null,
                    modifier = Modifier.size(if (isCentered) 25.dp else 19.dp),
                    tint = onAccentColor,
                )
            }
            // Because spacedBy also surrounds this spacer, the badge-to-title gap when centered is
            // 8 + 2 + 8 = 18dp.
            if (isCentered) {
                Spacer(Modifier.height(2.dp))
            }
        }
        // In the centered layout the title fills the width so that TextAlign.Center spans the
        // whole card rather than just the text's own width.
        Text(
            text = title,
            color = colors.ink,
            fontSize = (if (isCentered) 17 else 15).sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = if (isCentered) TextAlign.Center else TextAlign.Start,
            modifier = Modifier
                .then(if (isCentered) Modifier.fillMaxWidth() else Modifier)
                .semantics { heading() },
            lineHeight = if (isCentered) 22.sp else 20.sp,
        )
        Text(
            color = colors.inkMute,
            text = subtitle,
            fontSize = (if (isCentered) 13 else 12).sp,
            textAlign = if (isCentered) TextAlign.Center else TextAlign.Start,
            modifier = if (isCentered) Modifier.fillMaxWidth() else Modifier,
            lineHeight = if (isCentered) 19.sp else 17.sp,
        )
        // The button appears only when both the label and the callback are non-null. If only one
        // of them is given, nothing is shown. The spacer makes the gap before the button 5 + 2 + 5
        // = 12dp compact, or 8 + 4 + 8 = 20dp centered.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(if (isCentered) 4.dp else 2.dp))
            // RoundedCornerShape(100) is a percentage, giving fully rounded ends. The content
            // color stays onPrimary even when a color override changes the container.
            Button(
                onClick = onAction,
                modifier = Modifier.height(48.dp),
                shape = RoundedCornerShape(100),
                colors = ButtonDefaults.buttonColors(containerColor = actionColor, contentColor = colors.onPrimary),
            ) {
                Text(
                    text = actionLabel,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
