/*
 * Turns assistant chat text that talks about mail into a structured MailPresentation and draws it
 * as a Compose card. chatMailPresentation screens out user, system and PDF-cited messages.
 * parseMailPresentation then tries the draft, single-message and digest parsers in turn and keeps
 * the first non-null result. Digest parsing cuts the text into MailListItem entries, either around
 * bracketed timestamps or one per list line, and gives each a keyword-based tone. MailResponseCard
 * branches on the presentation variant, and the digest's item list stays collapsed behind a
 * saveable toggle while tones drive marker colours, labels and the overview counts.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowIconTile
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis
import java.util.Locale

/**
 * Cheap gate run before any parsing: case-insensitive and Unicode-aware, and the \p{L}* suffixes
 * let each Cyrillic stem match any inflected ending. Text without a match is never turned into a
 * card.
 */
private val mailSignalRegex = Regex(
    pattern = "(?iu)(?:почт\\p{L}*|письм\\p{L}*|" +
        "черновик\\p{L}*|draft|gmail|inbox|unread|email|" +
        "непрочитан\\p{L}*)",
)
private val unreadCountRegex = Regex("")
private val bracketedTimeRegex = Regex("")
private val clockRegex = Regex("")
private val listPrefixRegex = Regex("")
private val leadingSymbolRegex = Regex("")
/**
 * Removes double asterisks, double underscores and backticks only, so a single asterisk or
 * underscore survives cleaning.
 */
private val markdownDecorationRegex = Regex("(?:\\*\\*|__|`)")
private val spacesRegex = Regex("")
/**
 * Matches a whole "Label: value" line, with the label in group 1 and the trimmed value in group 2.
 * The same pattern both extracts header fields and strips header lines from the body, so a line is
 * never counted as both.
 */
private val fieldRegex = Regex(
    pattern = "(?iu)^\\s*(от|from|кому|to|тема|subject|дата|date)\\s*:\\s*(.+?)\\s*$",
)
private val trailingTimeRegex = Regex("")
private val mailDigestOpeningRegex = Regex(
    pattern = "",
)

/**
 * The parsers run in priority order and the first non-null result wins: a draft is tried before a
 * plain message, and a digest is tried last. As a result, a message whose body happens to list
 * several mails still renders as a single message.
 */
internal fun parseMailPresentation(content: String): MailPresentation? {
    if (content.isBlank() || !mailSignalRegex.containsMatchIn(content)) return null
    // CRLF is replaced before lone CR, so a Windows line break becomes one newline rather than
    // two.
    val normalized = content
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .trim()
    if (normalized.isBlank()) return null
    return parseMailDraft(normalized)
        ?: parseMailMessage(normalized)
        ?: parseMailDigest(normalized)
}

/**
 * Only assistant replies without a PDF citation source can become mail cards. Every other message
 * gets null, and the caller renders it as ordinary text.
 */
internal fun chatMailPresentation(
    content: String,
    isUser: Boolean,
    isSystem: Boolean,
    hasPdfCitationSource: Boolean,
): MailPresentation? =
    if (isUser || isSystem || hasPdfCitationSource) {
        null
    } else {
        parseMailPresentation(content)
    }

private fun parseMailDigest(content: String): MailPresentation.Digest? {
    // Only bracketed matches whose group 1 passes isMailTimestamp count as item boundaries, so
    // other bracketed text stays inside an item.
    val timestampMatches = bracketedTimeRegex.findAll(content)
        .filter { isMailTimestamp(it.groupValues[1]) }
        .toList()
    // Without explicit digest framing, nothing else is parsed and the text is not shown as a
    // digest.
    if (!hasExplicitMailDigestFraming(content, timestampMatches.size)) return null
    // Each item's raw text runs from just after its timestamp to the start of the next timestamp,
    // or to the end of the text. For example, timestamps spanning 0..6 and 30..36 in a
    // 60-character text yield substring(7, 30) and substring(37, 60).
    val bracketed = timestampMatches
        .mapIndexedNotNull { index, match ->
            val nextStart = timestampMatches.getOrNull(index + 1)?.range?.first
                ?: content.length
            parseMailListItem(
                raw = content.substring(match.range.last + 1, nextStart),
                timeLabel = cleanMailText(match.groupValues[1]),
            )
        }
    // Line-based parsing is the fallback, used only when fewer than two bracketed items parsed.
    val lineItems = if (bracketed.size >= 2) {
        emptyList()
    } else {
        content.lineSequence().mapNotNull { line -> parseMailListLine(line) }.toList()
    }
    // Duplicates are removed by their time|sender|subject key, and the first occurrence is kept.
    val items = (bracketed.takeIf { it.size >= 2 } ?: lineItems)
        .distinctBy { item -> "${item.timeLabel}|${item.sender}|${item.subject}" }
    // A single item is not treated as a digest, so the parser returns null and the text stays
    // plain.
    if (items.size < 2) return null
    // When there is a timestamp, the intro ends at the first one, even if that item failed to
    // parse. Otherwise it ends at the first line that parses as a list item. runningFold builds
    // the line start offsets, adding 1 for each removed newline; lines of lengths 5 and 8 give
    // offsets 0, 6 and 15. The +1 is correct only because the caller already normalized line
    // breaks to \n.
    val firstItemStart = timestampMatches.firstOrNull()?.range?.first
        ?: content.lineSequence()
            .runningFold(0) { start, line -> start + line.length + 1 }
            .zip(content.lineSequence())
            .firstOrNull { (_, line) -> parseMailListLine(line) != null }
            ?.first
    // Everything before the first item is the intro. If no start was found, the intro is empty,
    // and the index is clamped to the text length.
    val introRaw = content.substring(
        startIndex = 0,
        endIndex = (firstItemStart ?: 0).coerceIn(0, content.length),
    )
    // Group 1 is read as an integer. A missing group or non-numeric text leaves the count null,
    // which hides the badge later.
    val unreadCount = unreadCountRegex.find(content)?.groupValues?.getOrNull(1)?.toIntOrNull()
    // The branches are checked top to bottom, so their order sets the priority. The reply-needed
    // title needs at least one ACTION item as well as its keyword.
    val title = when {
        content.contains("", ignoreCase = true) ||
            content.contains("", ignoreCase = true) ||
            content.contains("", ignoreCase = true) -> "Результаты поиска"
        content.contains("", ignoreCase = true) -> "Важные письма"
        content.contains("", ignoreCase = true) && items.any {
            it.tone == MailItemTone.ACTION
        } -> "Требуют ответа"
        unreadCount != null || content.contains("", ignoreCase = true) -> ""
        else -> ""
    }
    // The summary is dropped when it is blank or equals the title ignoring case, so the header
    // never shows the same words twice.
    val summary = cleanMailText(introRaw)
        .removePrefix("")
        .removePrefix("")
        .trim()
        .takeIf { it.isNotBlank() && !it.equals(title, ignoreCase = true) }
    return MailPresentation.Digest(
        title = title,
        summary = summary,
        unreadCount = unreadCount,
        items = items,
    )
}

/**
 * Two or more timestamps, or an unread-count phrase, are enough on their own. Otherwise only the
 * first non-blank line, with markdown stripped, is tested. Text with no non-blank line returns
 * false.
 */
private fun hasExplicitMailDigestFraming(
    content: String,
    timestampCount: Int,
): Boolean {
    if (timestampCount >= 2 || unreadCountRegex.containsMatchIn(content)) return true
    val opening = content
        .lineSequence()
        .map { line -> line.trim() }
        .firstOrNull { line -> line.isNotBlank() }
        ?.replace(markdownDecorationRegex, "")
        ?: return false
    return mailDigestOpeningRegex.containsMatchIn(opening.trimStart(*charArrayOf()))
}

private fun parseMailListLine(line: String): MailListItem? {
    // Lines without a list marker are rejected outright. Only the first marker is removed.
    val withoutMarker = line.takeIf { listPrefixRegex.containsMatchIn(it) }
        ?.replaceFirst(listPrefixRegex, "")
        ?.trim()
        ?: return null
    var remainder = withoutMarker
    var timeLabel: String? = null
    // A leading time counts only if it sits at index 0 and passes isMailTimestamp. The remainder
    // then resumes after the closing bracket.
    bracketedTimeRegex.find(remainder)
        ?.takeIf { match ->
            match.range.first == 0 && isMailTimestamp(match.groupValues[1])
        }
        ?.let { match ->
            timeLabel = cleanMailText(match.groupValues[1])
            remainder = remainder.substring(match.range.last + 1).trim()
        }
    // A trailing time is looked for only when there is no leading one, so an item carries at most
    // one time label.
    if (timeLabel == null) {
        trailingTimeRegex.find(remainder)?.let { match ->
            timeLabel = cleanMailText(match.groupValues[1])
            remainder = remainder.substring(0, match.range.first).trim()
        }
    }
    return parseMailListItem(remainder, timeLabel)
}

private fun parseMailListItem(
    raw: String,
    timeLabel: String?,
): MailListItem? {
    val text = cleanMailText(raw)
    // The earliest separator found at index greater than 0 wins. A separator at index 0 is
    // ignored, because it would leave the sender empty.
    val separator = listOf("", "", " - ")
        .map { separator -> separator to text.indexOf(separator) }
        .filter { (_, index) -> index > 0 }
        .minByOrNull { (_, index) -> index }
        ?: return null
    val senderRaw = text.substring(0, separator.second).trim()
    val subject = text.substring(separator.second + separator.first.length).trim()
    // Leading symbols are stripped from the displayed sender only. detectMailTone still receives
    // senderRaw, so those symbols can still influence the tone.
    val sender = senderRaw.replaceFirst(leadingSymbolRegex, "").trim()
    // Rejects an item with an empty side or a sender longer than 80 characters, such as an
    // ordinary sentence containing " - ".
    if (sender.isBlank() || subject.isBlank() || sender.length > 80) return null
    return MailListItem(
        timeLabel = timeLabel,
        sender = sender,
        subject = subject,
        tone = detectMailTone(senderRaw, subject),
    )
}

/**
 * A draft needs a draft keyword, a recipient field and a non-blank body. Failing any of these
 * passes the text on to the message parser.
 */
private fun parseMailDraft(content: String): MailPresentation.Draft? {
    if (!content.contains("", ignoreCase = true) &&
        !content.contains("draft", ignoreCase = true)
    ) {
        return null
    }
    val fields = parseMailFields(content)
    val recipient = fields[""] ?: fields[""] ?: return null
    val body = mailBodyWithoutFields(content)
    if (body.isBlank()) return null
    return MailPresentation.Draft(
        recipient = recipient,
        subject = fields[""] ?: fields["subject"],
        body = body,
    )
}

/**
 * A message needs both a sender and a subject, but its body may be empty; the card then omits the
 * divider and body.
 */
private fun parseMailMessage(content: String): MailPresentation.Message? {
    val fields = parseMailFields(content)
    val sender = fields[""] ?: fields["from"] ?: return null
    val subject = fields[""] ?: fields["subject"] ?: return null
    val body = mailBodyWithoutFields(content)
    return MailPresentation.Message(
        sender = sender,
        recipient = fields[""] ?: fields[""],
        subject = subject,
        timeLabel = fields[""] ?: fields["date"],
        body = body,
    )
}

/**
 * Labels are lowercased with Locale.ROOT, so "From" and "FROM" share one key. If a label appears
 * twice, toMap keeps the last value.
 */
private fun parseMailFields(content: String): Map<String, String> =
    content.lineSequence()
        .mapNotNull { line ->
            fieldRegex.matchEntire(line)?.let { match ->
                match.groupValues[1].lowercase(Locale.ROOT) to
                    cleanMailText(match.groupValues[2])
            }
        }
        .toMap()

/**
 * Header lines and boilerplate lines are removed. Blank lines between the remaining lines are
 * kept, and only the outer whitespace is trimmed.
 */
private fun mailBodyWithoutFields(content: String): String =
    content.lineSequence()
        .filterNot { line -> fieldRegex.matches(line) }
        .filterNot { line ->
            val cleaned = cleanMailText(line)
            cleaned.equals("", ignoreCase = true) ||
                cleaned.startsWith("", ignoreCase = true) ||
                cleaned.startsWith("Готовый ответ", ignoreCase = true)
        }
        .joinToString("\n")
        .trim()

/**
 * Decides whether bracketed text is a time label or just part of the item text.
 */
private fun isMailTimestamp(value: String): Boolean =
    clockRegex.containsMatchIn(value) ||
        value.contains("", ignoreCase = true) ||
        value.contains("", ignoreCase = true)

/**
 * Strips markdown, flattens newlines into spaces and collapses runs of whitespace, so multi-line
 * fragments read as one line.
 */
private fun cleanMailText(value: String): String =
    value
        .replace(markdownDecorationRegex, "")
        .replace('\n', ' ')
        .replace(spacesRegex, " ")
        .trim(*charArrayOf())

/**
 * Checks the tones in priority order SECURITY, ACTION, PROMOTION, UPDATE and returns the first
 * match. Text that matches none is NORMAL. The match runs on the lowercased raw sender joined with
 * the subject.
 */
private fun detectMailTone(
    senderRaw: String,
    subject: String,
): MailItemTone {
    val compact = "$senderRaw $subject".lowercase(Locale.ROOT)
    if (senderRaw.contains("") || listOf(
            "",
            "",
            "",
            "",
            "",
        ).any(compact::contains)
    ) {
        return MailItemTone.SECURITY
    }
    if (listOf(
            "",
            "",
            "",
            "",
            "",
            "",
        ).any(compact::contains)
    ) {
        return MailItemTone.ACTION
    }
    if (listOf(
            "",
            "",
            "",
            "",
            "",
            "",
        ).any(compact::contains)
    ) {
        return MailItemTone.PROMOTION
    }
    if (listOf("", "", "", "", "").any(compact::contains)) {
        return MailItemTone.UPDATE
    }
    return MailItemTone.NORMAL
}

@Composable
internal fun MailResponseCard(
    presentation: MailPresentation,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    val shape = RoundedCornerShape(22.dp)
    // The modifier order matters. clip runs before background so the fill follows the 22dp
    // corners. Padding comes after animateContentSize, so the animated bounds include the padding.
    // The animation makes the digest's expand and collapse change height smoothly, and its
    // duration comes from motionDurationMillis with the reduce-animations flag.
    Column(
        modifier = modifier
            .fillMaxWidth(0.94f)
            .clip(shape)
            .background(colors.surface1, shape)
            .border(1.dp, colors.lineHi.copy(alpha = 0.78f), shape)
            .animateContentSize(
                animationSpec = tween(
                    motionDurationMillis(reduceAnimations, 180),
                    easing = FentatroMotion.standardEasing,
                ),
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (presentation) {
            is MailPresentation.Digest -> MailDigestContent(presentation)
            is MailPresentation.Message -> MailMessageContent(presentation)
            is MailPresentation.Draft -> MailDraftContent(presentation)
        }
    }
}

@Composable
private fun MailDigestContent(digest: MailPresentation.Digest) {
    val colors = LocalErmColors.current
    // The list starts collapsed. rememberSaveable keeps the toggle across recomposition and
    // saved-state restoration.
    var expanded by rememberSaveable { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        FlowIconTile(kind = FlowIconKind.Mail, size = 38.dp, cornerRadius = 12.dp, iconSize = 19.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = digest.title,
                color = colors.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            digest.summary?.let { summary ->
                Text(
                    text = summary,
                    color = colors.inkSoft,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The unread badge appears only when a numeric count was parsed.
        digest.unreadCount?.let { count ->
            Text(
                text = count.toString(),
                modifier = Modifier
                    .background(colors.accent.copy(alpha = 0.13f), CircleShape)
                    .border(1.dp, colors.accent.copy(alpha = 0.22f), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = colors.accentForeground,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // The overview line stays visible while the list is collapsed, so security and reply counts
    // show without expanding.
    Text(
        text = digestOverviewText(digest),
        color = colors.inkSoft,
        fontSize = 12.sp,
        lineHeight = 17.sp,
    )
    TextButton(
        onClick = { expanded = !expanded },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // When collapsed, the button shows the item count; for example, five items read "Показать
        // письма · 5".
        Text(
            text = if (expanded) {
                "Свернуть письма"
            } else {
                "Показать письма · ${digest.items.size}"
            },
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.width(4.dp))
        Icon(
            imageVector = if (expanded) {
                Icons.Outlined.KeyboardArrowUp
            } else {
                Icons.Outlined.KeyboardArrowDown
            },
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
    // Items compose only when expanded. Dividers go between items, not after the last one. Their
    // 44dp start inset equals the 34dp marker plus the 10dp spacer, so each line begins under the
    // text column.
    if (expanded) {
        HorizontalDivider(color = colors.line.copy(alpha = 0.72f))
        digest.items.forEachIndexed { index, item ->
            MailDigestItem(item)
            if (index != digest.items.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 44.dp),
                    color = colors.line.copy(alpha = 0.48f),
                )
            }
        }
    }
}

/**
 * Security and reply-needed highlights take precedence over the unread count, and the unread count
 * over the plain item count. For example, with no highlights and unreadCount 7 the result is
 * "Собрал 7 непрочитанных — список свёрнут", and otherwise, with four items, "4 писем — список
 * свёрнут".
 */
internal fun digestOverviewText(digest: MailPresentation.Digest): String {
    val securityCount = digest.items.count { it.tone == MailItemTone.SECURITY }
    val actionCount = digest.items.count { it.tone == MailItemTone.ACTION }
    val highlights = buildList {
        if (securityCount > 0) add("$securityCount по безопасности")
        if (actionCount > 0) add("$actionCount требуют ответа")
    }
    return when {
        highlights.isNotEmpty() -> highlights.joinToString("")
        digest.unreadCount != null ->
            "Собрал ${digest.unreadCount} непрочитанных — список свёрнут"
        else -> "${digest.items.size} писем — список свёрнут"
    }
}

@Composable
private fun MailDigestItem(item: MailListItem) {
    val colors = LocalErmColors.current
    // The tone sets the marker colour. ACTION and PROMOTION put their text in accentForeground,
    // while the other tones reuse the marker colour for text.
    val markerColor = when (item.tone) {
        MailItemTone.SECURITY -> colors.red
        MailItemTone.ACTION -> colors.accent
        MailItemTone.PROMOTION -> colors.accent.copy(alpha = 0.82f)
        MailItemTone.UPDATE -> colors.inkSoft
        MailItemTone.NORMAL -> colors.inkMute
    }
    val markerTextColor = when (item.tone) {
        MailItemTone.ACTION,
        MailItemTone.PROMOTION,
        -> colors.accentForeground
        else -> markerColor
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(markerColor.copy(alpha = 0.12f), CircleShape)
                .border(1.dp, markerColor.copy(alpha = 0.2f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // parseMailListItem always produces a trimmed, non-blank sender, so this shows a real
            // first character. The empty fallback only matters for items built elsewhere.
            Text(
                text = item.sender.firstOrNull()?.uppercase() ?: "",
                color = markerTextColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = item.sender,
                    modifier = Modifier.weight(1f),
                    color = colors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The spacer and time appear only when the item has a time label, so the sender
                // can take the full width.
                if (item.timeLabel != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = item.timeLabel,
                        color = colors.inkMute,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }
            }
            Text(
                text = item.subject,
                color = colors.inkSoft,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // NORMAL has no label, so no extra line is drawn for it.
            val toneLabel = mailToneLabel(item.tone)
            if (toneLabel != null) {
                Text(
                    text = toneLabel,
                    color = markerTextColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun MailMessageContent(message: MailPresentation.Message) {
    val colors = LocalErmColors.current
    // The header subtitle is the parsed date. MailCardHeader hides it when it is null or blank.
    MailCardHeader("", message.timeLabel)
    MailMetaLine("", message.sender)
    message.recipient?.let { MailMetaLine("", it) }
    MailMetaLine("", message.subject, emphasized = true)
    // The divider and body are skipped together, so a message that is only headers shows no
    // dangling divider.
    if (message.body.isNotBlank()) {
        HorizontalDivider(color = colors.line.copy(alpha = 0.72f))
        Text(
            text = message.body,
            color = colors.inkSoft,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
}

@Composable
private fun MailDraftContent(draft: MailPresentation.Draft) {
    val colors = LocalErmColors.current
    // The header is fixed for drafts. The divider and body are always drawn, because
    // parseMailDraft rejects a blank body.
    MailCardHeader("Черновик ответа", "Проверь перед отправкой")
    MailMetaLine("", draft.recipient)
    draft.subject?.let { MailMetaLine("", it, emphasized = true) }
    HorizontalDivider(color = colors.line.copy(alpha = 0.72f))
    Text(
        text = draft.body,
        color = colors.ink,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )
}

@Composable
private fun MailCardHeader(title: String, subtitle: String?) {
    val colors = LocalErmColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        FlowIconTile(kind = FlowIconKind.Mail, size = 38.dp, cornerRadius = 12.dp, iconSize = 19.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // A null or blank subtitle leaves the title alone in the column.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = colors.inkMute, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun MailMetaLine(
    label: String,
    value: String,
    emphasized: Boolean = false,
) {
    val colors = LocalErmColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 48dp label column lines up the values of consecutive meta lines. Long values
        // wrap within the weighted column.
        Text(
            text = label,
            modifier = Modifier.width(48.dp),
            color = colors.inkMute,
            fontSize = 12.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = colors.ink,
            fontSize = 13.sp,
            fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Returns null only for NORMAL, which MailDigestItem uses to skip the label line.
 */
private fun mailToneLabel(tone: MailItemTone): String? = when (tone) {
    MailItemTone.SECURITY -> ""
    MailItemTone.ACTION -> "Нужен ответ"
    MailItemTone.PROMOTION -> ""
    MailItemTone.UPDATE -> ""
    MailItemTone.NORMAL -> null
}
