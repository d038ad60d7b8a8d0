/*
 * Draws the action buttons and cart button on brief cards, and maps source and evidence strings to
 * icons and Russian labels. Link actions go through normalizedBriefHttpUrl twice: once to decide
 * whether the button is enabled, and again inside openBriefHttpUrl before a view intent is
 * launched. Snooze and done actions pass the card id to caller-supplied callbacks. The remaining
 * helpers are pure string lookups with fallbacks.
 */
package com.fentatro.app.ui.brief

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.models.BriefAction
import com.fentatro.app.domain.models.BriefCard
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowLineIcon
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.ErmColors
import com.fentatro.app.ui.theme.LocalErmColors
import java.net.URI

@Composable
internal fun FlowRowScope.ActionRowItems(
    actions: List<BriefAction>,
    primary: Boolean,
    colors: ErmColors,
    context: Context,
    onSnooze: (String) -> Unit,
    onMarkDone: (String) -> Unit
) {
    actions.forEach { action ->
        val emailUrl = normalizedBriefHttpUrl((action as? BriefAction.OpenEmail)?.gmailWebUrl)
        val linkUrl = normalizedBriefHttpUrl((action as? BriefAction.OpenUrl)?.url)
        val enabled = !(action is BriefAction.OpenEmail || action is BriefAction.OpenUrl) || (emailUrl ?: linkUrl) != null
        // The click lambda is remembered and keyed on the action, both URLs, the context and both
        // callbacks, so it is rebuilt whenever any of them changes.
        TextButton(
            onClick = remember(action, emailUrl, linkUrl, context, onSnooze, onMarkDone) {
                {
                    // For OpenEmail, linkUrl is always null because it is only derived from
                    // OpenUrl, so the fallback resolves to emailUrl.
                    when (action) {
                        is BriefAction.OpenEmail -> (emailUrl ?: linkUrl)?.let { context.openBriefHttpUrl(it) }
                        is BriefAction.OpenUrl -> linkUrl?.let { context.openBriefHttpUrl(it) }
                        is BriefAction.SnoozeToday -> onSnooze(action.cardId)
                        is BriefAction.MarkDone -> onMarkDone(action.cardId)
                    }
                }
            },
            modifier = Modifier
                .background(if (primary) colors.chip.copy(alpha = .78f) else colors.accent.copy(alpha = .13f), RoundedCornerShape(100.dp))
                .then(if (primary) Modifier else Modifier.border(1.dp, colors.accent.copy(alpha = .24f), RoundedCornerShape(100.dp))),
            enabled = enabled
        ) {
            Text(action.label, color = colors.accentForeground, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun VkusVillCartButton(onClick: () -> Unit, primary: Boolean = false) {
    val colors = LocalErmColors.current
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (primary) colors.primary else colors.accent.copy(alpha = .13f), RoundedCornerShape(100.dp))
            .border(1.dp, if (primary) colors.primary else colors.accent.copy(alpha = .24f), RoundedCornerShape(100.dp))
    ) {
        // The primary style replaces the emoji prefix with a drawn cart icon.
        if (primary) {
            FlowLineIcon(kind = FlowIconKind.Cart, color = colors.onPrimary, modifier = Modifier.padding(end = 8.dp).size(17.dp))
        }
        Text(
            if (primary) "Собрать корзину во ВкусВилле" else "🛍 Собрать корзину во ВкусВилле",
            color = if (primary) colors.onPrimary else colors.accentForeground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The labels match outputs of localizeEvidenceType; any other label, including "Напоминание",
 * falls back to the Book icon.
 */
internal fun reportSourceIcon(label: String): FlowIconKind = when (label) {
    "Память" -> FlowIconKind.Memory
    "Календарь" -> FlowIconKind.Calendar
    "Здоровье" -> FlowIconKind.HeartPulse
    "Почта" -> FlowIconKind.Mail
    "Погода" -> FlowIconKind.Weather
    "Новости" -> FlowIconKind.Globe
    else -> FlowIconKind.Book
}

/**
 * Returns false for blank titles or bodies, and for cards without rss_article evidence.
 */
internal fun shouldHideTitle(card: BriefCard): Boolean {
    if (card.title.isBlank() || card.body.isBlank()) return false
    val hasArticleEvidence = card.evidence.any { it.type == "rss_article" }
    if (!hasArticleEvidence) return false
    // Returns true when the body repeats the headline, ignoring case and final punctuation: title
    // "Rain tomorrow!" becomes "Rain tomorrow", which prefixes body "rain tomorrow in town".
    return card.body.trim().startsWith(card.title.trim().trimEnd('.', '!', '?'), ignoreCase = true)
}

/**
 * Null and any unrecognized value both map to "сегодня".
 */
internal fun freshnessLabel(freshness: String?): String = when (freshness) {
    "fresh" -> "сейчас"
    "yesterday" -> "вчера"
    "older" -> "раньше"
    else -> "сегодня"
}

/**
 * Matching is done on the lowercased, trimmed value, but unknown types are returned unchanged in
 * their original case and spacing; null or whitespace-only input gives "".
 */
internal fun localizeEvidenceType(type: String?): String = when (type?.lowercase().orEmpty().trim()) {
    "calendar", "calendar_event" -> "Календарь"
    "email", "mail", "gmail" -> "Почта"
    "health", "health_metric" -> "Здоровье"
    "weather" -> "Погода"
    "rss", "rss_article", "news" -> "Новости"
    "memory", "fact" -> "Память"
    "reminder" -> "Напоминание"
    "" -> ""
    else -> type.orEmpty()
}

// Returns the URL in ASCII form only if it is a well-formed http(s) URL with a host.
fun normalizedBriefHttpUrl(value: String?): String? {
    val raw = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Any control character, such as a newline or tab, rejects the value before parsing.
    if (raw.any { it.isISOControl() }) return null
    // A URISyntaxException from the constructor is turned into null rather than thrown.
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()
    if (scheme != "http" && scheme != "https") return null
    if (uri.host.isNullOrBlank()) return null
    // toASCIIString percent-encodes non-ASCII characters as UTF-8, so a path "/café" becomes
    // "/caf%C3%A9".
    return uri.toASCIIString()
}

/**
 * Normalizes again so that direct callers get the same checks; returns false for a rejected URL or
 * when startActivity throws.
 */
internal fun Context.openBriefHttpUrl(value: String): Boolean {
    val safeUrl = normalizedBriefHttpUrl(value) ?: return false
    return runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl)))
    }.isSuccess
}
