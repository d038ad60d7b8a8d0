/*
 * Renders the onboarding login form as a stateless Compose screen. Email, password, loading, error
 * and change-password state come from the caller, and every edit or action goes back through
 * callbacks. The screen reports which field has focus through onFocusedFieldChange, and the caller
 * can pass that name back as focusRestorationTarget. On first composition the screen then waits
 * for window focus, refocuses that field and shows the keyboard. System-bar insets are latched at
 * their first positive value, and keyboard padding is applied only while a field is focused or a
 * restore is pending. The non-Compose helpers at the end hold these decisions as pure functions.
 */
package com.fentatro.app.ui.onboarding.screens

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsIgnoringVisibility
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsIgnoringVisibility
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.auth.ChangePasswordSheet
import com.fentatro.app.ui.components.BrandedLogoMotion
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.AmbientPageRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.ambientPageBackground
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Public test tags that UI tests use to find the screen, both fields and the submit button.
 */
const val LOGIN_SCREEN_TAG = "login_screen"
const val LOGIN_EMAIL_TAG = "login_email"
const val LOGIN_PASSWORD_TAG = "login_password"
const val LOGIN_SUBMIT_TAG = "login_submit"

/**
 * Field keys exchanged with the caller through onFocusedFieldChange and focusRestorationTarget.
 * loginFocusRestorationTarget accepts only these two values.
 */
private const val LOGIN_EMAIL_FIELD = "email"
private const val LOGIN_PASSWORD_FIELD = "password"

private val LoginCardShape = RoundedCornerShape(28.dp)

private val LoginFieldShape = RoundedCornerShape(16.dp)

/**
 * Holds no form data of its own. Local state covers only password visibility, per-field focus
 * flags and the latched insets, so the caller owns email, password and the remembered focus
 * target.
 */
@Composable
fun OnboardingLoginScreen(
    email: String,
    password: String,
    activationToken: String?,
    isLoading: Boolean,
    errorMessage: String?,
    showChangePassword: Boolean,
    changePasswordBusy: Boolean,
    changePasswordError: String?,
    focusRestorationTarget: String?,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onFocusedFieldChange: (String?) -> Unit,
    onForgotPassword: () -> Unit,
    onLogin: () -> Unit,
    onChangePassword: (String) -> Unit,
    logoAnimated: Boolean = false,
    onLogoClick: () -> Unit = {},
) {
    val colors = LocalErmColors.current
    // Recomputed on every recomposition. The submit button's enabled state and the keyboard Done
    // action both read this one value, so they always agree.
    val canSubmitLogin = canSubmitLogin(email, password, isLoading)
    val scrollState = rememberScrollState()
    val emailFocusRequester = remember { FocusRequester() }
    val passwordFocusRequester = remember { FocusRequester() }
    val view = LocalView.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // Reading the insets ignoring visibility gives the bars' size even while they are hidden. A
    // zero is still possible before the window reports insets, which the latch below handles.
    val statusBarTop = WindowInsets.statusBarsIgnoringVisibility.getTop(density)
    val navigationBottom = WindowInsets.navigationBarsIgnoringVisibility.getBottom(density)
    // Seeded from the first composition with remember rather than rememberSaveable. The latch
    // therefore starts again whenever the screen leaves and re-enters composition.
    val stableStatusBarTop = remember { mutableIntStateOf(statusBarTop) }
    val stableNavigationBottom = remember { mutableIntStateOf(navigationBottom) }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    var emailFieldFocused by remember { mutableStateOf(false) }
    var passwordFieldFocused by remember { mutableStateOf(false) }
    // Stores a value only while the stored value is still zero or below and a positive one
    // arrives. For example, a start of 0 followed by 63 stores 63, and later readings of 0 or 80
    // leave 63 in place, so the top and bottom padding do not jump.
    LaunchedEffect(statusBarTop, navigationBottom) {
        if (stableStatusBarTop.intValue <= 0 && statusBarTop > 0) {
            stableStatusBarTop.intValue = statusBarTop
        }
        if (stableNavigationBottom.intValue <= 0 && navigationBottom > 0) {
            stableNavigationBottom.intValue = navigationBottom
        }
    }
    // Falls back to the live value only while nothing positive has been latched yet. See
    // stableLoginSystemInset.
    val retainedStatusBarTop = stableLoginSystemInset(statusBarTop, stableStatusBarTop.intValue)
    val retainedNavigationBottom = stableLoginSystemInset(navigationBottom, stableNavigationBottom.intValue)
    val navigationInset = retainedNavigationBottom
    val restoredFocusTarget = loginFocusRestorationTarget(focusRestorationTarget)
    val hasFocusedField = emailFieldFocused || passwordFieldFocused
    // The IME bottom inset already covers the navigation bar area, and that area is padded
    // separately, so only the excess is added: a 900 px keyboard over a 48 px bar adds 852 px.
    // With no focused field and no pending restore the padding is 0, so keyboard space is reserved
    // only while typing is expected.
    val imePadding =
        if (hasFocusedField || restoredFocusTarget != null) {
            loginImeExtraPx(WindowInsets.ime.getBottom(density), navigationInset)
        } else {
            0
        }
    // Converts pixel values to dp with the current density. All three paddings below are in dp.
    val statusInset = with(density) { retainedStatusBarTop.toDp() }
    val navigationBarInset = with(density) { navigationInset.toDp() }
    val bottomInset = with(density) { imePadding.toDp() }
    // Keyed on Unit, so it runs once per entry into composition and reads focusRestorationTarget
    // only at that moment. It returns early when there is no valid target.
    LaunchedEffect(Unit) {
        val target = loginFocusRestorationTarget(focusRestorationTarget) ?: return@LaunchedEffect
        // Suspends until the window has focus, so the focus request and keyboard call run only
        // once the window can take input.
        awaitWindowFocus(view)
        // Lets one frame pass so the text fields and their focus requesters are laid out before
        // requestFocus. A requester that is not yet attached to a composed field throws when asked
        // for focus.
        withFrameNanos { }
        when (target) {
            LOGIN_EMAIL_FIELD -> emailFocusRequester.requestFocus()
            LOGIN_PASSWORD_FIELD -> passwordFocusRequester.requestFocus()
        }
        // Waits one more frame so the new focus is applied before the keyboard is asked to show.
        withFrameNanos { }
        keyboardController?.show()
    }
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .ambientPageBackground(AmbientPageRole.Chat)
                .testTag(LOGIN_SCREEN_TAG),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The content is capped at 480 dp wide. Inset padding sits outside verticalScroll, so the
        // scroll viewport shrinks above the bars and keyboard, while the inner 24/20 dp padding
        // scrolls with the content.
        Column(
            modifier =
                Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxSize()
                    .padding(
                        top = statusInset,
                        bottom = navigationBarInset + bottomInset,
                    )
                    .verticalScroll(scrollState)
                    .padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            LoginHeader(
                activationToken = activationToken,
                animated = logoAnimated,
                onClick = onLogoClick,
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Chooses the heading by whether activationToken is non-blank.
            // loginBrandAccessibilityLabel uses the same rule, so heading and logo label switch
            // together.
            Text(
                text = if (!activationToken.isNullOrBlank()) "Завершите вход" else "С возвращением",
                color = colors.ink,
                style = MaterialTheme.typography.headlineLarge.copy(
                    fontSize = 38.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-0.8).sp,
                    lineHeight = 42.sp,
                ),
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = if (!activationToken.isNullOrBlank()) {
                    "Войдите в аккаунт, чтобы подтвердить его активацию."
                } else {
                    "Введите электронную почту и пароль от аккаунта service.example."
                },
                color = colors.inkSoft,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = 16.sp,
                    fontFamily = FontFamily.SansSerif,
                    lineHeight = 23.sp,
                ),
            )

            Spacer(modifier = Modifier.height(26.dp))

            // Card holding both fields, the forgot-password link, the error and the submit button.
            // It uses the shared 28 dp card shape.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(colors.paper, LoginCardShape)
                        .border(1.dp, colors.line, LoginCardShape)
                        .padding(horizontal = 18.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                LoginFieldLabel("Электронная почта")
                OutlinedTextField(
                    value = email,
                    onValueChange = onEmailChange,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .focusRequester(emailFocusRequester)
                            .onFocusChanged { focusState ->
                                emailFieldFocused = focusState.isFocused
                                // Gaining focus reports this field's key. Losing focus clears the
                                // stored target only when the password field is not focused and
                                // the window still has focus, so a focus loss caused by the window
                                // losing focus keeps the key for later restoration.
                                if (focusState.isFocused) {
                                    onFocusedFieldChange(LOGIN_EMAIL_FIELD)
                                } else if (
                                    shouldClearLoginFocusTarget(
                                        fieldIsFocused = focusState.isFocused,
                                        otherFieldIsFocused = passwordFieldFocused,
                                        windowHasFocus = view.hasWindowFocus(),
                                    )
                                ) {
                                    // When focus moves between the fields, each callback call
                                    // replaces the previous one. The caller ends up with whatever
                                    // the last call reported.
                                    onFocusedFieldChange(null)
                                }
                            }
                            .testTag(LOGIN_EMAIL_TAG),
                    enabled = !isLoading,
                    readOnly = false,
                    textStyle =
                        MaterialTheme.typography.bodyLarge.copy(
                            fontSize = 16.sp,
                            fontFamily = FontFamily.SansSerif,
                        ),
                    placeholder = {
                        Text(
                            text = "Электронная почта",
                            color = colors.inkDim,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Outlined.MailOutline,
                            contentDescription = null,
                            tint = colors.inkSoft,
                        )
                    },
                    trailingIcon = {
                        LoginClearButton(
                            visible = email.isNotEmpty() && !isLoading,
                            contentDescription = "Очистить электронную почту",
                            onClick = {
                                onEmailChange("")
                                emailFocusRequester.requestFocus()
                            },
                        )
                    },
                    isError = false,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { passwordFocusRequester.requestFocus() }),
                    singleLine = true,
                    shape = LoginFieldShape,
                    colors = loginFieldColors(),
                )

                Spacer(modifier = Modifier.height(16.dp))

                LoginFieldLabel("Пароль")
                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .focusRequester(passwordFocusRequester)
                            .onFocusChanged { focusState ->
                                passwordFieldFocused = focusState.isFocused
                                // Mirrors the email field's rule, with the email flag as the other
                                // field.
                                if (focusState.isFocused) {
                                    onFocusedFieldChange(LOGIN_PASSWORD_FIELD)
                                } else if (
                                    shouldClearLoginFocusTarget(
                                        fieldIsFocused = focusState.isFocused,
                                        otherFieldIsFocused = emailFieldFocused,
                                        windowHasFocus = view.hasWindowFocus(),
                                    )
                                ) {
                                    onFocusedFieldChange(null)
                                }
                            }
                            .testTag(LOGIN_PASSWORD_TAG),
                    enabled = !isLoading,
                    readOnly = false,
                    textStyle =
                        MaterialTheme.typography.bodyLarge.copy(
                            fontSize = 16.sp,
                            fontFamily = FontFamily.SansSerif,
                        ),
                    placeholder = {
                        Text(
                            text = "Введите пароль",
                            color = colors.inkDim,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Outlined.Lock,
                            contentDescription = null,
                            tint = colors.inkSoft,
                        )
                    },
                    trailingIcon = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Same clear behaviour as the email field, placed before the
                            // visibility toggle.
                            LoginClearButton(
                                visible = password.isNotEmpty() && !isLoading,
                                contentDescription = "Очистить пароль",
                                onClick = {
                                    onPasswordChange("")
                                    passwordFocusRequester.requestFocus()
                                },
                            )
                            // Flips passwordVisible, which is held in rememberSaveable, so the
                            // choice survives configuration changes. The toggle is disabled while
                            // loading.
                            IconButton(
                                onClick = { passwordVisible = !passwordVisible },
                                modifier = Modifier.size(48.dp),
                                enabled = !isLoading,
                            ) {
                                // The icon and its description show the action the next tap will
                                // take, not the current state.
                                Icon(
                                    imageVector =
                                        if (passwordVisible) {
                                            Icons.Outlined.VisibilityOff
                                        } else {
                                            Icons.Outlined.Visibility
                                        },
                                    contentDescription = if (passwordVisible) "Скрыть пароль" else "Показать пароль",
                                    tint = colors.inkSoft,
                                )
                            }
                        }
                    },
                    isError = false,
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions =
                        KeyboardActions(
                            onDone = {
                                if (canSubmitLogin) {
                                    onLogin()
                                }
                            },
                        ),
                    singleLine = true,
                    shape = LoginFieldShape,
                    colors = loginFieldColors(),
                )

                // Aligned to the end of the card and disabled while loading, like the other
                // controls.
                TextButton(
                    onClick = onForgotPassword,
                    modifier = Modifier.align(Alignment.End),
                    enabled = !isLoading,
                ) {
                    Text(
                        text = "Забыли пароль?",
                        color = colors.accentForeground,
                        style =
                            MaterialTheme.typography.labelLarge.copy(
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.SansSerif,
                            ),
                    )
                }

                // The error line is a polite live region, so accessibility services announce a new
                // message without interrupting. The spacer before the button is 12 dp with an
                // error and 6 dp without.
                if (errorMessage != null) {
                    Text(
                        text = errorMessage,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .background(
                                    colors.red.copy(alpha = 0.1f),
                                    RoundedCornerShape(14.dp),
                                )
                                .padding(horizontal = 12.dp, vertical = 10.dp)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                        color = colors.red,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                } else {
                    Spacer(modifier = Modifier.height(6.dp))
                }

                // Disabled whenever canSubmitLogin is false, and the theme colours cover that
                // disabled state.
                Button(
                    onClick = onLogin,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .testTag(LOGIN_SUBMIT_TAG),
                    enabled = canSubmitLogin,
                    shape = RoundedCornerShape(18.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = colors.primary,
                            contentColor = colors.onPrimary,
                            disabledContainerColor = colors.surface2,
                            disabledContentColor = colors.inkSoft,
                        ),
                ) {
                    // While loading, a spinner replaces the label. The button is already disabled
                    // at that point because canSubmitLogin is false.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = colors.onPrimary,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            text = "Войти",
                            fontFamily = FontFamily.SansSerif,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            letterSpacing = 0.1.sp,
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(28.dp))

            Text(
                text = "Ваши данные передаются по защищённому соединению.",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = colors.inkDim,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
    // Drawn after the Box, so the sheet sits above the form. The current-password argument is
    // dropped and only the new password reaches onChangePassword. Dismiss requests do nothing
    // here, so the sheet stays until the caller sets showChangePassword to false.
    if (showChangePassword) {
        ChangePasswordSheet(
            requireCurrentPassword = false,
            isLoading = changePasswordBusy,
            serverError = changePasswordError,
            onSubmit = { _, newPassword -> onChangePassword(newPassword) },
            onDismiss = {},
        )
    }
}

/**
 * Full-width header row whose logo, inside BrandedLogoMotion, is clickable. Whether the motion
 * plays is passed in as animated.
 */
@Composable
private fun LoginHeader(
    activationToken: String?,
    animated: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrandedLogoMotion(
            play = animated,
            modifier = Modifier.clickable(onClick = onClick),
        ) {
            LoginBrandLockup(
                accessibilityLabel = loginBrandAccessibilityLabel(activationToken),
            )
        }
    }
}

/**
 * clearAndSetSemantics replaces the semantics of the mark and text with the single label, so
 * accessibility services read the lockup as one element.
 */
@Composable
private fun LoginBrandLockup(accessibilityLabel: String) {
    val colors = LocalErmColors.current

    Row(
        modifier =
            Modifier
                .clearAndSetSemantics {
                    contentDescription = accessibilityLabel
                },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Given a size of 40; the mark's drawing is defined elsewhere.
        FentatroLogoMark(
            size = 40,
        )
        Spacer(Modifier.size(11.dp))
        Text(
            text = "Ермолай",
            color = colors.ink,
            style =
                MaterialTheme.typography.titleLarge.copy(
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-0.3).sp,
                    lineHeight = 26.sp,
                ),
        )
    }
}

/**
 * Label above a field, followed by a fixed 8 dp gap, so every call adds both.
 */
@Composable
private fun LoginFieldLabel(text: String) {
    val colors = LocalErmColors.current

    Text(
        text = text,
        color = colors.inkSoft,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.1.sp,
        lineHeight = 18.sp,
    )

    Spacer(modifier = Modifier.height(8.dp))
}

/**
 * Trailing clear button that always occupies 48 dp. When not visible it is transparent and
 * disabled, so it cannot be tapped.
 */
@Composable
private fun LoginClearButton(
    visible: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
) {
    val colors = LocalErmColors.current

    IconButton(
        onClick = onClick,
        modifier =
            Modifier
                .size(48.dp)
                .alpha(if (visible) 1f else 0f),
        enabled = visible,
    ) {
        Icon(
            imageVector = Icons.Outlined.Clear,
            contentDescription = contentDescription,
            tint = colors.inkSoft,
        )
    }
}

/**
 * One colour set shared by both fields. Text, container and placeholder colours barely change
 * between states; the border shows focus with the accent at 72% alpha.
 */
@Composable
private fun loginFieldColors(): TextFieldColors {
    val colors = LocalErmColors.current

    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.ink,
        unfocusedTextColor = colors.ink,
        disabledTextColor = colors.inkSoft,
        focusedContainerColor = colors.card,
        unfocusedContainerColor = colors.card,
        disabledContainerColor = colors.card,
        cursorColor = colors.accentForeground,
        focusedBorderColor = colors.accent.copy(alpha = 0.72f),
        unfocusedBorderColor = colors.line,
        disabledBorderColor = colors.line,
        focusedPlaceholderColor = colors.inkDim,
        unfocusedPlaceholderColor = colors.inkDim,
        disabledPlaceholderColor = colors.inkDim,
    )
}

/**
 * Uses isNotBlank, so whitespace-only input cannot be submitted: an email of a single space gives
 * false. Loading also blocks submission.
 */
internal fun canSubmitLogin(
    email: String,
    password: String,
    isLoading: Boolean,
): Boolean = email.isNotBlank() && password.isNotBlank() && !isLoading

/**
 * Non-blank token selects the activation label; null, empty or whitespace-only selects the login
 * label.
 */
internal fun loginBrandAccessibilityLabel(activationToken: String?): String {
    return if (!activationToken.isNullOrBlank()) {
        "Ермолай. Активация аккаунта"
    } else {
        "Ермолай. Вход"
    }
}

/**
 * The difference is floored at zero, so a closed keyboard never adds negative padding. For
 * example, an IME of 0 over a 48 px bar gives -48, which becomes 0.
 */
internal fun loginImeExtraPx(
    imeBottomPx: Int,
    navigationBottomPx: Int,
): Int = (imeBottomPx - navigationBottomPx).coerceAtLeast(0)

/**
 * Any positive retained value wins over the live one. Otherwise the live value is used, floored at
 * zero. For example, (0, 63) gives 63 and (72, 0) gives 72.
 */
internal fun stableLoginSystemInset(
    currentPx: Int,
    retainedPx: Int,
): Int {
    return if (retainedPx > 0) {
        retainedPx
    } else {
        currentPx.coerceAtLeast(0)
    }
}

/**
 * Maps any value other than the two field keys, null included, to null. The restore effect and the
 * padding rule then treat it as no target.
 */
internal fun loginFocusRestorationTarget(lastFocusedField: String?): String? {
    return when (lastFocusedField) {
        LOGIN_EMAIL_FIELD,
        LOGIN_PASSWORD_FIELD,
        -> lastFocusedField
        else -> null
    }
}

/**
 * Returns at once if the window already has focus. Otherwise it suspends until a focus-gained
 * callback arrives or the coroutine is cancelled.
 */
private suspend fun awaitWindowFocus(view: View) {
    if (view.hasWindowFocus()) {
        return
    }
    suspendCancellableCoroutine { continuation ->
        val observer = view.viewTreeObserver
        val listener = object : ViewTreeObserver.OnWindowFocusChangeListener {
            // Focus-loss callbacks are ignored. The first focus-gain while the continuation is
            // active removes the listener and resumes, and the isActive check stops a resume after
            // cancellation.
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                if (hasFocus && continuation.isActive) {
                    // isAlive is checked before each removal because a ViewTreeObserver that is no
                    // longer alive throws on use.
                    if (observer.isAlive) {
                        observer.removeOnWindowFocusChangeListener(this)
                    }
                    continuation.resume(Unit)
                }
            }
        }
        observer.addOnWindowFocusChangeListener(listener)
        // Cancellation, for example when the effect leaves composition, removes the listener so it
        // does not stay registered on the view.
        continuation.invokeOnCancellation {
            if (observer.isAlive) {
                observer.removeOnWindowFocusChangeListener(listener)
            }
        }
    }
}

/**
 * True only when neither field is focused and the window still has focus. For example, (false,
 * false, true) clears the target, while (false, true, true) and (false, false, false) keep it.
 */
internal fun shouldClearLoginFocusTarget(
    fieldIsFocused: Boolean,
    otherFieldIsFocused: Boolean,
    windowHasFocus: Boolean,
): Boolean = !fieldIsFocused && !otherFieldIsFocused && windowHasFocus
