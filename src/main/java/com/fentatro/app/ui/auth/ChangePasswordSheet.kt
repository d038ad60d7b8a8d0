/*
 * Renders a modal bottom sheet for setting a new password, with an optional current-password field
 * and a save button. Field text lives in local state and is checked on every recomposition for
 * minimum length and for the new and repeated passwords matching. Submission goes out through
 * onSubmit; the caller feeds back isLoading and serverError. A server message is routed to the
 * current field, the new field or a general line below the fields by keyword matching. When
 * requireCurrentPassword is false, the sheet cannot be closed by swipe, scrim tap or a close
 * button.
 */
package com.fentatro.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * Stateless about the outcome: it never closes itself after onSubmit, so the caller decides when
 * to drop the sheet, typically after a successful save.
 */
@Composable
fun ChangePasswordSheet(
    requireCurrentPassword: Boolean,
    isLoading: Boolean,
    serverError: String?,
    onSubmit: (currentPassword: String, newPassword: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalErmColors.current
    // rememberUpdatedState lets the lambdas below, captured once by the sheet state and
    // ModalBottomSheet, read the latest dismiss permission; dismissal is allowed only in
    // current-password mode and only while no request is running.
    val canDismissState = rememberUpdatedState(newValue = requireCurrentPassword && !isLoading)
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value -> value != SheetValue.Hidden || canDismissState.value },
    )
    val focus = LocalFocusManager.current
    val newFocus = remember { FocusRequester() }
    val confirmFocus = remember { FocusRequester() }
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Hides the server error once the user edits a field, until a new error arrives
    var dismissedServerError by remember { mutableStateOf(false) }
    // Example: with requireCurrentPassword false, a 7-character new password is below the minimum
    // of 8, so isValid is false and the save button stays disabled.
    val minimumLength = if (requireCurrentPassword) 6 else 8
    // Two empty fields count as matching; the length rule in isValid keeps that case from passing.
    val passwordsMatch = next == confirm
    val isValid = (!requireCurrentPassword || current.isNotBlank()) &&
            next.length >= minimumLength &&
            passwordsMatch
    // A server error is shown until the user types in any field, which sets dismissedServerError
    // and hides it for every field at once.
    val visibleServerError = serverError?.takeUnless { dismissedServerError }
    // Exactly one of the three error slots below receives the message; the other two get null
    // because errorTarget has one value.
    val errorTarget = visibleServerError?.passwordErrorTarget(requireCurrentPassword)
    val currentError = visibleServerError.takeIf { errorTarget == PasswordErrorTarget.Current }
    val nextError = visibleServerError.takeIf { errorTarget == PasswordErrorTarget.New }
    val generalError = visibleServerError.takeIf { errorTarget == PasswordErrorTarget.General }
    // Shown only after the user starts the repeat field, so an empty repeat field shows no
    // mismatch text.
    val confirmError = if (confirm.isNotEmpty() && !passwordsMatch) "Пароли не совпадают" else null
    // A routed server error replaces the length hint; otherwise the hint moves from the
    // requirement, to "too short", to "fits" as the user types.
    val nextHelp = nextError ?: when {
        next.isEmpty() -> "Не менее $minimumLength символов"
        next.length < minimumLength -> "Нужно не менее $minimumLength символов"
        else -> "Подходит по длине"
    }
    // An empty new field is not flagged, so the form does not open in a red state.
    val nextHasError = nextError != null || (next.isNotEmpty() && next.length < minimumLength)

    // Runs again only when serverError changes to a different value, making a newly arrived
    // message visible even if the user had hidden the previous one by typing.
    LaunchedEffect(serverError) {
        dismissedServerError = false
    }

    // Scrim taps and back presses reach onDismissRequest and are forwarded only when dismissal is
    // currently allowed.
    ModalBottomSheet(
        onDismissRequest = { if (canDismissState.value) onDismiss() },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
        containerColor = colors.card,
        contentColor = colors.ink,
        tonalElevation = 0.dp,
        scrimColor = Color.Black.copy(alpha = 0.68f),
        dragHandle = {
            BottomSheetDefaults.DragHandle(
                width = 38.dp,
                height = 4.dp,
                color = colors.inkMute.copy(alpha = 0.72f),
            )
        },
    ) {
        // The sheet takes 90% of the height and pads for the keyboard. The middle column has
        // weight 1f and scrolls, so the header and the save button stay fixed while the fields
        // scroll.
        Column(modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(.9f)
            .navigationBarsPadding()
            .imePadding()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 22.dp, top = 4.dp, end = 10.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(
                        text = if (requireCurrentPassword) "Изменить пароль" else "Придумайте новый пароль",
                        modifier = Modifier.semantics { heading() },
                        color = colors.ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 27.sp,
                    )
                    Text(
                        text = if (requireCurrentPassword) {
                            "Укажите текущий пароль и придумайте новый."
                        } else {
                            "Замените временный пароль на свой, чтобы продолжить."
                        },
                        color = colors.inkSoft,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                // The close button exists only in current-password mode and is disabled while
                // loading, matching the swipe and scrim rules.
                if (requireCurrentPassword) {
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(44.dp),
                        enabled = !isLoading,
                    ) {
                        Icon(Icons.Outlined.Close, "Закрыть", tint = colors.inkSoft)
                    }
                }
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (requireCurrentPassword) {
                    // Each field truncates input to MAX_PASSWORD_LENGTH; a pasted 200-character
                    // string keeps its first 128 characters. Editing also hides any visible server
                    // error.
                    PasswordField("Текущий пароль", current, { current = it.take(MAX_PASSWORD_LENGTH); dismissedServerError = true }, error = currentError, imeAction = ImeAction.Next) {
                        newFocus.requestFocus()
                    }
                }
                // The IME Next action moves focus to the repeat field through its FocusRequester.
                PasswordField("Новый пароль", next, { next = it.take(MAX_PASSWORD_LENGTH); dismissedServerError = true }, Modifier.focusRequester(newFocus), supportingText = nextHelp, isError = nextHasError, imeAction = ImeAction.Next) {
                    confirmFocus.requestFocus()
                }
                PasswordField(if (requireCurrentPassword) "Повторите новый пароль" else "Повторите пароль", confirm, { confirm = it.take(MAX_PASSWORD_LENGTH); dismissedServerError = true }, Modifier.focusRequester(confirmFocus), error = confirmError, imeAction = ImeAction.Done) {
                    // The keyboard Done action submits under the same condition as the button, and
                    // clears focus first so the keyboard closes.
                    if (isValid && !isLoading) {
                        focus.clearFocus()
                        onSubmit(current, next)
                    }
                }
                // Messages that match neither keyword list land here, for example any message in
                // new-password-only mode that names the old password.
                if (generalError != null) {
                    Text(
                        text = generalError,
                        modifier = Modifier.padding(start = 4.dp, top = 2.dp, end = 4.dp),
                        color = colors.red,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                }
                Spacer(Modifier.height(2.dp))
            }

            // The isValid and isLoading check is repeated inside onClick even though enabled
            // already uses it, so a click delivered in the same frame as a state change cannot
            // submit twice.
            Button(
                onClick = { if (isValid && !isLoading) { focus.clearFocus(); onSubmit(current, next) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 22.dp, top = 10.dp, end = 22.dp, bottom = 12.dp)
                    .heightIn(min = 52.dp),
                enabled = isValid && !isLoading,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.onPrimary,
                    disabledContainerColor = colors.chip,
                    disabledContentColor = colors.inkSoft,
                ),
            ) {
                // The spinner replaces the label while loading, so the button keeps its size
                // during a request.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = colors.onPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Сохранить", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Draws one outlined password field with a show/hide toggle and an optional line of supporting
 * text. isError defaults to whether error is set, but a caller can pass isError with only
 * supportingText to colour a hint red, as the new-password field does for a too-short value.
 */
@Composable
private fun PasswordField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    supportingText: String? = null,
    isError: Boolean = error != null,
    imeAction: ImeAction,
    onDone: () -> Unit,
) {
    val colors = LocalErmColors.current
    // Visibility is remembered per field instance, so each field toggles on its own and starts
    // hidden.
    var visible by remember { mutableStateOf(false) }
    // An error takes the place of the hint text when both are given.
    val supporting = error ?: supportingText
    val supportingColor = when {
        error != null || isError -> colors.red
        // Non-empty, non-error supporting text turns green. For the new-password field this
        // colours the "fits" hint once the length is reached.
        value.isNotEmpty() -> colors.green
        else -> colors.inkMute
    }
    Column(modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp),
            textStyle = TextStyle(fontSize = 15.sp),
            label = { Text(label, fontSize = 13.sp) },
            trailingIcon = {
                IconButton(onClick = { visible = !visible }) {
                    Icon(
                        if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = if (visible) "Скрыть пароль" else "Показать пароль",
                        tint = colors.inkMute,
                    )
                }
            },
            isError = isError,
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
            keyboardActions = KeyboardActions(onNext = { onDone() }, onDone = { onDone() }),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.ink,
                unfocusedTextColor = colors.ink,
                cursorColor = colors.accentForeground,
                errorCursorColor = colors.red,
                focusedBorderColor = colors.accent,
                unfocusedBorderColor = colors.line,
                errorBorderColor = colors.red,
                focusedLabelColor = colors.accentForeground,
                unfocusedLabelColor = colors.inkSoft,
                errorLabelColor = colors.red,
            ),
        )
        if (supporting != null) {
            Text(
                text = supporting,
                modifier = Modifier.padding(start = 14.dp, top = 4.dp, end = 8.dp),
                color = supportingColor,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
    }
}

/**
 * Matches by case-insensitive substring search on the lowercased message, checking
 * current-password markers first. Example: "Wrong password" with requireCurrentPassword true gives
 * Current. The same message with it false skips that check, matches no new-password marker and
 * gives General. "Too short" gives New in both modes.
 */
private fun String.passwordErrorTarget(requireCurrentPassword: Boolean): PasswordErrorTarget {
    val text = lowercase()
    // The current-password check is skipped when there is no current field to attach the error to.
    if (requireCurrentPassword && CURRENT_PASSWORD_ERROR_MARKERS.any { it in text }) {
        return PasswordErrorTarget.Current
    }
    if (NEW_PASSWORD_ERROR_MARKERS.any { it in text }) return PasswordErrorTarget.New
    return PasswordErrorTarget.General
}

/**
 * Caps each field's length through take() in the change handlers; the limit is enforced only here
 * in the UI.
 */
private const val MAX_PASSWORD_LENGTH = 128
/**
 * Lowercase fragments in Russian and English that send a server message to the current-password
 * field; they must stay lowercase because the message is lowercased before matching.
 */
private val CURRENT_PASSWORD_ERROR_MARKERS = listOf(
    "текущ", "стар", "неверн", "current", "old password", "incorrect password", "wrong password",
)
/**
 * Fragments about length or strength that send a message to the new-password field; a message
 * matching both lists goes to the current field when that field is shown.
 */
private val NEW_PASSWORD_ERROR_MARKERS = listOf(
    "слишком корот", "слишком длин", "не менее", "не более", "символ",
    "слабый пароль", "too short", "too long", "at least", "at most", "character", "weak password",
)
