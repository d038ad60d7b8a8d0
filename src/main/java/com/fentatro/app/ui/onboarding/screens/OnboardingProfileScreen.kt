/*
 * Builds the onboarding profile step, where the user enters a name and a city and picks at least
 * one interest. The screen keeps no state of its own: the caller passes in the current values and
 * receives every edit through callbacks, so the caller must feed the updated values back in for
 * changes to show. Interest chips are built from ONBOARDING_INTERESTS and matched against the
 * selected set by key. The shared theme colours are read from LocalErmColors by the screen, the
 * chips and the field colour helper.
 */
package com.fentatro.app.ui.onboarding.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
fun OnboardingProfileScreen(
    name: String,
    city: String,
    interests: Set<String>,
    onNameChange: (String) -> Unit,
    onCityChange: (String) -> Unit,
    onToggleInterest: (String) -> Unit,
    onContinue: () -> Unit,
) {
    // Whitespace counts as blank, so a name of "  " keeps the button disabled just like an empty
    // one. Any non-empty set passes, even one holding only keys that no chip shows.
    val canContinue = name.isNotBlank() && city.isNotBlank() && interests.isNotEmpty()
    val colors = LocalErmColors.current
    // Колонка прокручивается, если содержимое не помещается на экран.
    Box(modifier = Modifier.fillMaxSize()) {
        // The background comes before the insets padding, so the colour still fills the area under
        // the status and navigation bars. The scroll comes before the inner padding, so the 24/32
        // dp margins scroll along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.bg)
                .statusBarsPadding() // не лезем под часы/вырез
                .navigationBarsPadding() // и под панель навигации снизу
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
        ) {
            PageBadge("профиль")
            Spacer(Modifier.height(34.dp))
            Text(
                "Расскажи о себе",
                color = colors.ink,
                fontSize = 38.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 42.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Мне нужно совсем немного, чтобы быть полезным с первого сообщения",
                color = colors.inkSoft,
                fontSize = 14.sp,
            )

            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = name,
                onValueChange = { onNameChange(it.take(64)) },
                label = { Text("Имя") },
                singleLine = true,
                colors = profileFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = city,
                onValueChange = { onCityChange(it.take(64)) },
                label = { Text("Город") },
                singleLine = true,
                colors = profileFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(24.dp))
            Text("Что тебе интересно?", color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(
                "Выбери хотя бы одну тему — я подстрою отчёты и подсказки",
                color = colors.inkSoft,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(12.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The chips follow list order, and only keys in that list get a chip, so selected
                // keys missing from the list stay invisible.
                ONBOARDING_INTERESTS.forEach { interest ->
                    val selected = interest.key in interests
                    InterestChip(
                        label = interest.label,
                        selected = selected,
                        onClick = { onToggleInterest(interest.key) },
                    )
                }
            }

            Spacer(Modifier.height(36.dp))
            Button(
                onClick = onContinue,
                enabled = canContinue,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.onPrimary,
                    disabledContainerColor = colors.chip,
                    disabledContentColor = colors.inkSoft,
                ),
            ) {
                Text("Продолжить", fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun InterestChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalErmColors.current
    val bg = if (selected) colors.accentChip else colors.chip
    val fg = if (selected) colors.accentForeground else colors.ink
    val border = if (selected) colors.accent.copy(alpha = 0.3f) else colors.line
    Box(
        modifier = Modifier
            .background(bg, RoundedCornerShape(100))
            .border(1.dp, border, RoundedCornerShape(100))
            .clip(RoundedCornerShape(100))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            label,
            color = fg,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
private fun profileFieldColors(): TextFieldColors {
    val colors = LocalErmColors.current
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.ink,
        unfocusedTextColor = colors.ink,
        focusedContainerColor = colors.card,
        unfocusedContainerColor = colors.card,
        cursorColor = colors.accentForeground,
        focusedBorderColor = colors.lineHi,
        unfocusedBorderColor = colors.line,
        focusedLabelColor = colors.accentForeground,
        unfocusedLabelColor = colors.inkSoft,
    )
}

/**
 * Стартовый набор интересов для онбординга.
 */
val ONBOARDING_INTERESTS = listOf(
    InterestOption("food", "Еда и продукты"),
    InterestOption("travel", "Путешествия"),
    InterestOption("work", "Работа"),
    InterestOption("health", "Здоровье и спорт"),
    InterestOption("finance", "Финансы"),
    InterestOption("education", "Учёба"),
    InterestOption("family", "Семья"),
    InterestOption("fun", "Развлечения"),
    InterestOption("politics", "Политика"),
)
