/*
 * Draws a single-line search header for the conversation navigator, with a back button, a text
 * field and a close button. The query is hoisted: the caller owns `query` and receives every edit
 * through `onQueryChange`. Focus is driven from outside through `inputRequester`. Back can be
 * reached by the left button or by releasing Escape in the field. The IME search action only hides
 * the soft keyboard, so any filtering has to come from the caller reacting to query changes.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

// Search header row: a back button, the search text field and a close button.
@Composable
internal fun NavigatorSearchHeader(
    query: String,
    inputRequester: FocusRequester,
    onQueryChange: (String) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit
) {
    // Theme colours from the composition local feed the field fill, border, text, cursor and
    // placeholder.
    val colors = LocalErmColors.current
    // The controller can be null, which is why the search action calls `hide()` through a safe
    // call.
    val keyboardController = LocalSoftwareKeyboardController.current

    // The 58dp minimum leaves room around the 44dp-minimum field, and the small horizontal padding
    // keeps the buttons off the edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .padding(horizontal = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Calls the same `onBack` as the Escape handler, so both routes behave identically.
        NavigatorIconButton(
            vector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Вернуться к карте диалога",
            onClick = onBack
        )
        // A controlled field: if the caller does not write `onQueryChange` results back into
        // `query`, typed text is dropped. `weight(1f)` gives it all the width left between the two
        // buttons.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 44.dp)
                .focusRequester(inputRequester)
                // Escape released inside the field acts like the back button.
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.Escape && event.type == KeyEventType.KeyUp) {
                        // Firing only on key-up means one Escape press triggers `onBack` once
                        // rather than on both down and up.
                        onBack()
                        // Returning true consumes the event so it does not propagate further.
                        true
                    } else {
                        // Every other key, and Escape's key-down, is passed on so normal editing
                        // still works.
                        false
                    }
                }
                .background(
                    color = colors.surface1,
                    shape = RoundedCornerShape(15.dp)
                )
                .border(
                    width = 1.dp,
                    color = colors.line.copy(alpha = 0.72f),
                    shape = RoundedCornerShape(15.dp)
                )
                .padding(horizontal = 13.dp, vertical = 10.dp)
                .semantics {
                    // The semantic label keeps the field named for screen readers after typing
                    // hides the visual placeholder.
                    contentDescription = "Поиск по сообщениям"
                },
            textStyle = TextStyle(
                color = colors.ink,
                fontSize = 14.sp,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 18.sp
            ),
            singleLine = true,
            cursorBrush = SolidColor(colors.accentForeground),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the query is empty. It is drawn before
                    // `innerTextField`, so the caret and text sit on top of it.
                    if (query.isEmpty()) {
                        Text(
                            text = "Поиск по сообщениям",
                            color = colors.inkMute,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // `decorationBox` must invoke `innerTextField` or the editable text will not
                    // render.
                    innerTextField()
                }
            }
        )
        // The close button forwards to `onClose`, separate from back navigation.
        NavigatorIconButton(
            vector = Icons.Outlined.Close,
            contentDescription = "Закрыть карту диалога",
            onClick = onClose
        )
    }
}
