/*
 * Draws one line of assistant text as a rounded card, with the logo mark at the start and the text
 * beside it. Both are vertically centered, and colors come from the current LocalErmColors theme
 * value.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.ui.onboarding.screens.FentatroLogoMark
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
fun AssistantLine(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    // Background and border use the same 22dp shape so the outline matches the fill. Padding comes
    // after both, so it insets the content rather than the card.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(22.dp))
            .border(1.dp, colors.lineHi, RoundedCornerShape(22.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FentatroLogoMark(size = 34)
        // weight(1f) gives the text whatever width the logo and 12dp gap leave, so long text wraps
        // instead of pushing the logo aside.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colors.inkSoft,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
