/*
 * Renders a password-recovery form that holds no state of its own. The caller supplies the email,
 * loading, resend and error values, and gets user actions back through the three callbacks. One
 * derived flag, canSend, gates both the submit button and the keyboard's Done action, so the two
 * submit paths follow the same rule. isResend switches the screen into its after-send form: a
 * confirmation banner appears and the button label changes. All colours come from LocalErmColors,
 * including those of the text field through recoveryFieldColors.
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
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.CanonicalBackButton
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.onboarding.isLikelyEmail
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
fun ForgotPasswordScreen(
    email: String,
    isLoading: Boolean,
    isResend: Boolean,
    emailError: String?,
    onEmailChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) {
    // Sending requires the email to pass isLikelyEmail and no request to be in flight. While
    // isLoading is true, the button is disabled and Done does nothing, which blocks repeat submits
    // during a pending request.
    val canSend = email.isLikelyEmail() && !isLoading
    // The theme colours are read once per composition and reused by every element below.
    val ink = LocalErmColors.current

    // The background sits on the outer Box rather than the Column, so it fills the area behind the
    // status bar, navigation bar and keyboard that the Column's inset padding leaves empty.
    Box(modifier = Modifier.fillMaxSize().background(ink.bg)) {
        // Modifier order matters here. The inset and IME paddings come before verticalScroll, so
        // the scrolling viewport shrinks when the keyboard opens and the field can still be
        // scrolled into view. The 24/16 dp padding comes after the scroll, so it applies to the
        // content inside it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Back button
            CanonicalBackButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.Start),
                contentDescription = "Вернуться ко входу",
            )

            // Vertical gaps are fixed dp values that set the rhythm between back button, title,
            // subtitle and field.
            Spacer(modifier = Modifier.height(18.dp))

            Text(
                text = "Восстановление пароля",
                color = ink.ink,
                fontSize = 34.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 39.sp
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Укажи email аккаунта. Мы отправим одноразовую ссылку, если такой аккаунт существует.",
                color = ink.inkSoft,
                fontSize = 15.sp,
                lineHeight = 22.sp
            )

            Spacer(modifier = Modifier.height(28.dp))

            // Email field
            Text(text = "EMAIL", color = ink.inkSoft, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))

            val keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done,
            )
            // The IME "Done" action submits only when the form is ready to send
            val onDone: KeyboardActionScope.() -> Unit = remember(canSend, onSubmit) {
                {
                    // The lambda is remembered with canSend and onSubmit as keys, so it is rebuilt
                    // whenever either changes. Without canSend as a key, this check would keep
                    // reading the value from the first composition.
                    if (canSend) onSubmit()
                }
            }
            // Only onDone is supplied, which matches the ImeAction.Done set in keyboardOptions;
            // other IME actions do nothing.
            val keyboardActions = KeyboardActions(
                onDone = onDone,
            )
            // The field is controlled. It always shows the email parameter, so typed text appears
            // only after the caller stores it from onEmailChange and recomposes with the new
            // value.
            OutlinedTextField(
                value = email,
                onValueChange = onEmailChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("you@example.com", fontSize = 15.sp) },
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                singleLine = true,
                colors = recoveryFieldColors()
            )

            // The error block is shown only when emailError is non-null. An empty string still
            // adds the 10 dp gap and an empty line.
            if (emailError != null) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(text = emailError, color = ink.red, fontSize = 13.sp)
            }

            // The banner confirms a request was made without revealing whether the account exists,
            // matching the wording of the subtitle.
            if (isResend) {
                Spacer(modifier = Modifier.height(18.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ink.accentSoft, RoundedCornerShape(18.dp))
                        .border(1.dp, ink.accentLine, RoundedCornerShape(18.dp))
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // contentDescription is null because the icon is decorative; the text beside
                    // it carries the message.
                    Icon(
                        imageVector = Icons.Outlined.CheckCircle,
                        contentDescription = null,
                        tint = ink.onAccent
                    )
                    // weight(1f) gives the text the row width left after the icon and spacing, so
                    // long text wraps instead of pushing past the edge.
                    Text(
                        text = "Если аккаунт с таким адресом существует, мы отправили инструкции по восстановлению.",
                        color = ink.ink,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // There is no spacer between the primary button and the text link; the TextButton's
            // own padding separates them.
            Spacer(modifier = Modifier.height(24.dp))

            // Accent Primary Button
            Button(
                onClick = onSubmit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = canSend,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ink.primary,
                    contentColor = ink.onPrimary,
                    disabledContainerColor = ink.surface2,
                    disabledContentColor = ink.inkSoft
                )
            ) {
                // During loading the spinner replaces the label. canSend is false then, so the
                // button is also disabled, but the spinner sets its own onPrimary colour rather
                // than taking the disabled content colour.
                if (isLoading) {
                    CircularProgressIndicator(
                        color = ink.onPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    // The label follows isResend, so after a send the same button offers to send
                    // again.
                    Text(
                        text = if (isResend) "Отправить ещё раз" else "Получить инструкции",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Link to back
            TextButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text(text = "Вернуться ко входу", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Reads LocalErmColors, so it must be called from composition. It sets paired focused and
 * unfocused values for text and container, so focusing the field changes only the border colour.
 */
@Composable
private fun recoveryFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LocalErmColors.current.ink,
    unfocusedTextColor = LocalErmColors.current.ink,
    focusedContainerColor = LocalErmColors.current.card,
    unfocusedContainerColor = LocalErmColors.current.card,
    cursorColor = LocalErmColors.current.accentForeground,
    focusedBorderColor = LocalErmColors.current.lineHi,
    unfocusedBorderColor = LocalErmColors.current.line,
)
