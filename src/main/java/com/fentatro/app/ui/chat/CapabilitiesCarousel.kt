/*
 * Shows a header and a horizontal strip of tappable cards, one for each entry in the fixed
 * CAPABILITIES list, with an icon, title and short description on each card. Tapping a card passes
 * that entry's prompt text, not its title, to the caller's onCapabilityClick callback, and the
 * caller decides what to do with it. CapabilitiesCarousel lays out the header and the lazy row,
 * and CapabilityCard draws one entry using colors read from LocalErmColors. The shown code holds
 * no state.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowIconTile
import com.fentatro.app.ui.theme.LocalErmColors

// Карусель «Что я умею».
private val CAPABILITIES = listOf(
    Capability(
        icon = FlowIconKind.Weather,
        title = "Погода",
        description = "Прогноз и текущие условия",
        prompt = "Какая сегодня погода и что мне учесть по планам?",
    ),
    Capability(
        icon = FlowIconKind.Mail,
        title = "Gmail",
        description = "Письма и черновик ответа",
        prompt = "Проверь важные письма и предложи, на что ответить первым.",
    ),
    Capability(
        icon = FlowIconKind.Calendar,
        title = "Календарь",
        description = "Встречи и напоминания на сегодня",
        prompt = "Что у меня сегодня в календаре и где есть риски по времени?",
    ),
    Capability(
        icon = FlowIconKind.Cart,
        title = "ВкусВилл",
        description = "Корзина, акции, доставка",
        prompt = "Помоги собрать корзину ВкусВилл на ближайшие пару дней.",
    ),
    Capability(
        icon = FlowIconKind.Plane,
        title = "Aviasales",
        description = "Поиск дешёвых билетов",
        prompt = "Найди варианты перелёта и подскажи, когда лучше покупать.",
    ),
    Capability(
        icon = FlowIconKind.Search,
        title = "Web Search",
        description = "Ответы с источниками",
        prompt = "Найди актуальную информацию в вебе и дай ответ с источниками.",
    ),
    Capability(
        icon = FlowIconKind.Alert,
        title = "Открытые вопросы",
        description = "Планы и обещания",
        prompt = "Покажи мои открытые вопросы и обещания, которые стоит закрыть.",
    ),
)

/**
 * The callback receives the full prompt sentence of the tapped capability, ready to be used as a
 * chat message.
 */
@Composable
fun CapabilitiesCarousel(onCapabilityClick: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "Что я умею",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
            color = LocalErmColors.current.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The content padding has no horizontal part, so the first card starts 4dp left of the
        // header text, which has 4dp of its own horizontal padding.
        LazyRow(
            contentPadding = PaddingValues(vertical = 8.dp, horizontal = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each click lambda captures its own capability, so a card always sends the prompt of
            // the entry it shows.
            items(CAPABILITIES) { capability ->
                CapabilityCard(capability, onClick = { onCapabilityClick(capability.prompt) })
            }
        }
    }
}

@Composable
private fun CapabilityCard(capability: Capability, onClick: () -> Unit) {
    val colors = LocalErmColors.current
    // Modifier order matters here. The background and border are drawn before clip. Clip comes
    // before clickable, so the press ripple stays inside the rounded corners. Padding comes last,
    // so the 12dp inset is still part of the tappable area.
    Column(
        modifier = Modifier
            .width(154.dp)
            .background(colors.card.copy(alpha = 0.78f), RoundedCornerShape(14.dp))
            .border(1.dp, colors.line, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is 17dp, centred in a 32dp tile, which leaves about 7.5dp of margin on each
            // side.
            FlowIconTile(capability.icon, size = 32.dp, cornerRadius = 10.dp, iconSize = 17.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                text = capability.title,
                color = colors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(7.dp))
        // The text width is 154dp minus 2×12dp padding, which is 130dp. Anything past three lines
        // is cut off, and cards have no fixed height, so shorter descriptions give shorter cards.
        Text(
            text = capability.description,
            color = colors.inkSoft,
            fontSize = 12.sp,
            maxLines = 3,
        )
    }
}
