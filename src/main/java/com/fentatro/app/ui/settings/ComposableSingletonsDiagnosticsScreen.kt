/*
 * Holds fixed content for a bug-report flow as shared composable lambdas: a muted cancel label, a
 * round bug-icon badge, a question prompt, a bold report title, and two icon-plus-text labels for
 * copying a report and for reporting an error. Each is created once with composableLambdaInstance
 * under a constant key with tracking off, then cast to the function type of its slot, with a
 * RowScope receiver for row content and no receiver otherwise. Colours come from LocalErmColors
 * when a lambda composes, not when the object is built, so a theme change still reaches them.
 */
@file:OptIn(ComposeCompilerApi::class)

package com.fentatro.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.theme.LocalErmColors

object `ComposableSingletons$DiagnosticsScreenKt` {
    /**
     * "Cancel" in the theme's inkSoft colour, for a RowScope slot.
     */
    internal val `lambda$_1007055774`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -1007055774,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = "Отмена",
                    color = LocalErmColors.current.inkSoft,
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$1424443230`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            1424443230,
            false,
            @Composable {
                // Modifier order sets the look: size(48.dp) fixes the outer box, background paints
                // the circle across all 48 dp, and padding(12.dp) after it insets the glyph to 24
                // dp. Moving padding before background would shrink the circle to 24 dp as well.
                // The accent at alpha 0.12 gives a faint tint, and the null contentDescription
                // leaves the icon out of accessibility.
                Icon(
                    imageVector = Icons.Outlined.BugReport,
                    contentDescription = null,
                    tint = LocalErmColors.current.accentForeground,
                    modifier =
                        Modifier
                            .size(48.dp)
                            .background(
                                color = LocalErmColors.current.accent.copy(alpha = 0.12f),
                                shape = CircleShape,
                            ).padding(12.dp),
                )
            },
        ) as (Composer, Int) -> Unit

    internal val `lambda$1421036172`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            1421036172,
            false,
            @Composable {
                // Receiver-less "What happened?" prompt, typed to fit a slot such as a text field
                // label or placeholder.
                Text(
                    text = "Что произошло?",
                )
            },
        ) as (Composer, Int) -> Unit

    internal val `lambda$1593587005`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            1593587005,
            false,
            @Composable {
                // Bold "Report an error" title in the theme's ink colour, with no receiver.
                Text(
                    text = "Сообщить об ошибке",
                    color = LocalErmColors.current.ink,
                    fontWeight = FontWeight.Bold,
                )
            },
        ) as (Composer, Int) -> Unit

    /**
     * An 18 dp icon, an 8 dp spacer and the "Copy report" text laid out in a RowScope, so they sit
     * side by side; the icon has no description because the text next to it already names the
     * action.
     */
    internal val `lambda$_742944476`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            -742944476,
            false,
            @Composable { _: RowScope ->
                Icon(
                    imageVector = Icons.Outlined.ContentCopy,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(modifier = Modifier.size(8.dp))
                Text(
                    text = "Скопировать отчёт",
                )
            },
        ) as (RowScope, Composer, Int) -> Unit

    /**
     * Same icon, spacer and text layout as the copy label, using the BugReport glyph from the
     * badge at 18 dp with the text "Report an error".
     */
    internal val `lambda$587335451`: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            587335451,
            false,
            @Composable { _: RowScope ->
                Icon(
                    imageVector = Icons.Outlined.BugReport,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(modifier = Modifier.size(8.dp))
                Text(
                    text = "Сообщить об ошибке",
                )
            },
        ) as (RowScope, Composer, Int) -> Unit
}
