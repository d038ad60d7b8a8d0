/*
 * Declares font family aliases and the Typography that VitalikTheme hands to MaterialTheme. Every
 * style set here uses FlowSans, the platform default family. Any Material 3 style left unset, such
 * as labelSmall, keeps the library default.
 */
package com.fentatro.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.font.SystemFontFamily
import androidx.compose.ui.unit.sp

val FlowSans: SystemFontFamily = FontFamily.Default
val FlowMono: GenericFontFamily = FontFamily.Monospace
val newspaperSerif: GenericFontFamily = FontFamily.Serif

/**
 * Sizes step down from 48sp to 14sp, and each line height sits a few sp above its size, for
 * example 16sp over 23sp for bodyLarge. bodyLarge and bodyMedium set no fontWeight, so they render
 * at the normal weight.
 */
val VitalikTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = FlowSans,
        fontWeight = FontWeight.Bold,
        fontSize = 48.sp,
        lineHeight = 52.sp,
    ),
    headlineLarge = TextStyle(
        fontFamily = FlowSans,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 34.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = FlowSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        lineHeight = 28.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = FlowSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
        lineHeight = 24.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = FlowSans,
        fontSize = 16.sp,
        lineHeight = 23.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = FlowSans,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = FlowSans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
)
