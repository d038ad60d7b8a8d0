/*
 * Shows the form for setting a new password, entered twice, and once the reset has succeeded shows
 * a confirmation view in its place. Both password strings and their show/hide flags are held
 * locally. The length and match checks are worked out from them again on every recomposition.
 * Those checks drive the requirement checklist and the submit button, and a valid entry reaches
 * the caller through onReset(password). The caller owns isLoading, isSuccess and error, so the
 * screen only renders the request's progress and never runs it itself.
 */
package com.fentatro.app.ui.onboarding.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.material3.TextButton
import com.fentatro.app.ui.onboarding.MAX_LOGIN_PASSWORD_LENGTH
import com.fentatro.app.ui.theme.LocalErmColors

/** Экран сброса пароля. */
@Suppress("LongMethod")
@Composable
fun ResetPasswordScreen(
    isLoading: Boolean,
    isSuccess: Boolean,
    error: String?,
    onReset: (String) -> Unit,
    onBackToLogin: () -> Unit,
    onRequestNewLink: () -> Unit,
) {
    // rememberSaveable keeps the typed text and toggle states through configuration changes, such
    // as rotation, so the user does not have to retype both fields.
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var showPassword by rememberSaveable { mutableStateOf(false) }
    var showConfirm by rememberSaveable { mutableStateOf(false) }

    // Counts Kotlin String length, so "1234567" gives false and "12345678" gives true; the number
    // 8 also appears as a literal in the hint text and the checklist label.
    val hasMinLength = password.length >= 8
    // The isNotEmpty check stops two empty fields from counting as a match: with password "" and
    // confirm "" this is false, so the "Пароли совпадают" row stays unticked until something is
    // typed.
    val passwordsMatch = confirm.isNotEmpty() && password == confirm
    // Including !isLoading disables both the button and the keyboard Done action while a request
    // is in flight, which blocks a second onReset call for the same submission.
    val canSubmit = hasMinLength && passwordsMatch && !isLoading

    // The outer Box paints the background across the whole screen, including behind the system
    // bars, while the inner Column applies the inset padding.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(LocalErmColors.current.bg),
    ) {
        // The inset and IME paddings come before verticalScroll, so the scrollable viewport
        // already excludes the status bar, navigation bar and on-screen keyboard, and the lower
        // fields can be scrolled above the keyboard.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 24.dp),
        ) {
            // Success replaces the whole form, including any error text and the new-link button,
            // so the only way forward is the login button.
            if (isSuccess) {
                Spacer(modifier = Modifier.height(54.dp))
                Icon(
                    Icons.Outlined.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    tint = LocalErmColors.current.accentForeground,
                )
                Spacer(modifier = Modifier.height(18.dp))
                Text(
                    text = "Пароль изменён",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = LocalErmColors.current.ink,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Все активные сессии завершены. Войди снова с новым паролем.",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = LocalErmColors.current.inkSoft,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                )
                Spacer(modifier = Modifier.height(28.dp))
                // Leaving goes only through onBackToLogin; the screen does not clear its saved
                // password state itself.
                Button(
                    onClick = onBackToLogin,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(20.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = LocalErmColors.current.primary,
                            contentColor = LocalErmColors.current.onPrimary,
                        ),
                ) {
                    Text("Перейти ко входу", fontWeight = FontWeight.Bold)
                }
            } else {
                Spacer(modifier = Modifier.height(34.dp))
                Text(
                    text = "Новый пароль",
                    color = LocalErmColors.current.ink,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Придумай новый пароль длиной не менее 8 символов.",
                    color = LocalErmColors.current.inkSoft,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                )
                Spacer(modifier = Modifier.height(26.dp))

                ResetPasswordField(
                    label = "Новый пароль",
                    value = password,
                    isVisible = showPassword,
                    onToggleVisibility = { showPassword = !showPassword },
                    onValueChange = { password = it.take(MAX_LOGIN_PASSWORD_LENGTH) },
                    imeAction = ImeAction.Next,
                )

                Spacer(modifier = Modifier.height(14.dp))

                ResetPasswordField(
                    label = "Повтори пароль",
                    value = confirm,
                    isVisible = showConfirm,
                    onToggleVisibility = { showConfirm = !showConfirm },
                    onValueChange = { confirm = it.take(MAX_LOGIN_PASSWORD_LENGTH) },
                    imeAction = ImeAction.Done,
                    onImeAction = { if (canSubmit) onReset(password) },
                )

                Spacer(modifier = Modifier.height(14.dp))

                // Чек-лист паролей
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(
                                LocalErmColors.current.card,
                                RoundedCornerShape(18.dp),
                            ).border(
                                1.dp,
                                LocalErmColors.current.line,
                                RoundedCornerShape(18.dp),
                            ).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each row reflects the same flags that gate the button, so a ticked checklist
                    // and an enabled button always agree apart from the isLoading condition.
                    RequirementRow(met = hasMinLength, label = "Минимум 8 символов")
                    RequirementRow(met = passwordsMatch, label = "Пароли совпадают")
                }

                // The error text comes from the caller and is not cleared by typing here; it stays
                // visible until the caller passes null.
                if (error != null) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = error,
                        color = LocalErmColors.current.red,
                        fontSize = 13.sp,
                    )
                }

                Spacer(modifier = Modifier.height(22.dp))

                // The button sends the raw password, not the confirm value; they are equal
                // whenever canSubmit is true.
                Button(
                    onClick = { onReset(password) },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = canSubmit,
                    shape = RoundedCornerShape(20.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = LocalErmColors.current.primary,
                            contentColor = LocalErmColors.current.onPrimary,
                            disabledContainerColor = LocalErmColors.current.surface2,
                            disabledContentColor = LocalErmColors.current.inkSoft,
                        ),
                ) {
                    // While loading, the spinner replaces the label. The button is disabled at the
                    // same time, so the spinner is drawn on the disabled container colour, using
                    // its own explicit onPrimary colour.
                    if (isLoading) {
                        CircularProgressIndicator(
                            color = LocalErmColors.current.onPrimary,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text("Изменить пароль", fontWeight = FontWeight.Bold)
                    }
                }

                // Available only in the form branch, so a user whose link has failed can ask for a
                // new one without leaving the screen.
                TextButton(
                    onClick = onRequestNewLink,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    content = ComposableSingletonsResetPasswordScreenKt.requestNewLinkLabel,
                )
            }
        }
    }
}

/**
 * Stateless field: the caller owns both the text and the visibility flag, and this function only
 * reports changes through the callbacks.
 */
@Composable
@Suppress("LongParameterList")
private fun ResetPasswordField(
    label: String,
    value: String,
    isVisible: Boolean,
    onToggleVisibility: () -> Unit,
    onValueChange: (String) -> Unit,
    imeAction: ImeAction,
    onImeAction: () -> Unit = {},
) {
    // isError is fixed at false, so problems appear through the checklist and the error text
    // rather than the field border. Only onDone is wired, so onImeAction runs just for the Done
    // field; the Next field keeps the default move to the next focus target.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = label) },
        trailingIcon = {
            IconButton(onClick = onToggleVisibility) {
                // The icon shows the action a tap will take: the crossed-eye icon appears while
                // the text is visible.
                Icon(
                    imageVector =
                        if (isVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    contentDescription =
                        if (isVisible) "Скрыть пароль" else "Показать пароль",
                )
            }
        },
        isError = false,
        visualTransformation =
            if (isVisible) {
                // Masking affects only how the text is displayed; value and onValueChange always
                // carry the plain text.
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
        keyboardOptions =
            KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = imeAction,
            ),
        keyboardActions = KeyboardActions(onDone = { onImeAction() }),
        singleLine = true,
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = LocalErmColors.current.ink,
                unfocusedTextColor = LocalErmColors.current.ink,
                focusedContainerColor = LocalErmColors.current.card,
                unfocusedContainerColor = LocalErmColors.current.card,
                cursorColor = LocalErmColors.current.accentForeground,
                focusedBorderColor = LocalErmColors.current.lineHi,
                unfocusedBorderColor = LocalErmColors.current.line,
            ),
    )
}

/**
 * Draws one checklist line whose glyph and colours depend only on met.
 */
@Composable
private fun RequirementRow(
    met: Boolean,
    label: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // "✓" in the accent colour when met and "○" in the muted colour when not, so the state
        // reads even without colour.
        Text(
            text = if (met) "✓" else "○",
            color = if (met) LocalErmColors.current.accentForeground else LocalErmColors.current.inkMute,
        )
        Text(
            text = label,
            color = if (met) LocalErmColors.current.ink else LocalErmColors.current.inkSoft,
            fontSize = 13.sp,
        )
    }
}
