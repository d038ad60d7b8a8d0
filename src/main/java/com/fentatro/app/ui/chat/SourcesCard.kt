/*
 * Decides whether a chat message's web-search sources appear and renders them as a collapsible
 * card. sourcesDisclosureState and updatedExpandedSourcesMessageId are pure helpers for the
 * caller: one picks Hidden, Collapsed or Expanded for a message, the other keeps at most one
 * expanded message id. SourcesCard turns raw sources into presentations through
 * webSourcePresentation, drops invalid ones and keeps at most five. When collapsed it draws a
 * narrow pill; when open it draws a full-width panel with a numbered list. The caller owns the
 * expanded flag, and the card reports header taps back through onExpandedChange instead of
 * changing the flag itself.
 */
package com.fentatro.app.ui.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.data.api.WebSource
import com.fentatro.app.data.api.sanitizeWebSource
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.softNeumorphicSurface
import java.net.URI
import java.util.Locale

/**
 * The hiding conditions are checked before the expanded flag, so a stored expanded choice cannot
 * reveal sources that must stay hidden; for example, a streaming message with expanded=true still
 * yields Hidden.
 */
internal fun sourcesDisclosureState(
    isAssistantMessage: Boolean,
    hasSources: Boolean,
    messageStreaming: Boolean,
    sending: Boolean,
    isActiveAssistant: Boolean,
    suppressedByNewsPreview: Boolean,
    expanded: Boolean,
): SourcesDisclosure = when {
    // A message that is not from the assistant, has no sources, or is suppressed by a news preview
    // is hidden whatever the other flags say.
    !isAssistantMessage || !hasSources || suppressedByNewsPreview -> SourcesDisclosure.Hidden
    // Sources stay hidden while this message streams, or while a send is running and this is the
    // active assistant message; with sending=true, isActiveAssistant=false and expanded=true the
    // result is Expanded.
    messageStreaming || (sending && isActiveAssistant) -> SourcesDisclosure.Hidden
    expanded -> SourcesDisclosure.Expanded
    else -> SourcesDisclosure.Collapsed
}

/**
 * Only one id is returned, so expanding a message replaces any other expanded one. Collapsing
 * clears the id only when it belongs to the selected message. For example, current "a", selected
 * "b", expanded=false returns "a" unchanged.
 */
internal fun updatedExpandedSourcesMessageId(
    currentMessageId: String?,
    selectedMessageId: String,
    expanded: Boolean,
): String? = when {
    expanded -> selectedMessageId
    currentMessageId == selectedMessageId -> null
    else -> currentMessageId
}

/**
 * Draws nothing when no source survives validation. The header row toggles the panel, and the list
 * rows open each source's URL in an external activity.
 */
@Composable
internal fun SourcesCard(
    query: String,
    sources: List<WebSource>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    // Keyed on sources, so validation reruns only when the list changes; invalid entries are
    // dropped before the cap, so five valid sources still show even if earlier ones were rejected.
    val presentedSources = remember(sources) { sources.mapNotNull(::webSourcePresentation).take(5) }
    if (presentedSources.isEmpty()) return
    // Created once with the first expanded value; the next line pushes each new expanded value in
    // as the target, and that target drives the AnimatedVisibility below.
    val visibleState = remember { MutableTransitionState(expanded) }
    visibleState.targetState = expanded
    // Keeps the open layout until the collapse animation has finished.
    val isVisible = expanded || visibleState.currentState
    // Open and collapsed shapes differ (19dp against 24dp corners), and isVisible rather than
    // expanded picks between them, so the card keeps its open shape during the collapse animation.
    val shape = RoundedCornerShape(if (isVisible) 19.dp else 24.dp)
    // The chevron turns 180 degrees when expanded; a zero-length tween makes the turn instant when
    // reduced animations are on.
    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(if (reduceAnimations) 0 else 180),
        label = "sources-arrow",
    )
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        // When open the card fills the width, otherwise it is capped at 220dp; the clip comes
        // after the surface so children are cut to the same shape.
        Column(
            modifier = (if (isVisible) Modifier.fillMaxWidth() else Modifier.widthIn(max = 220.dp))
                .softNeumorphicSurface(
                    colors.paper,
                    colors.lineHi,
                    shape,
                    if (isVisible) 7.dp else 4.dp,
                )
                .clip(shape),
            horizontalAlignment = Alignment.Start,
        ) {
            // The state text is read by accessibility services, and the click label that follows
            // changes with the state so the spoken action matches what a tap will do.
            val stateDescription = remember(expanded) {
                if (expanded) "Развернуто" else "Свернуто"
            }
            val toggleLabel = if (expanded) "Свернуть источники" else "Показать источники"
            // A tap sends the inverse of expanded to the caller, and the card only changes once
            // the caller passes the new value back in.
            Row(
                modifier = (if (isVisible) Modifier.fillMaxWidth() else Modifier)
                    .heightIn(min = if (isVisible) 56.dp else 48.dp)
                    .semantics { this.stateDescription = stateDescription }
                    .clickable(
                        role = Role.Button,
                        onClickLabel = toggleLabel,
                    ) { onExpandedChange(!expanded) }
                    .padding(
                        horizontal = if (isVisible) 12.dp else 10.dp,
                        vertical = if (isVisible) 9.dp else 7.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The badge and its globe icon shrink from 34dp to 28dp in the collapsed pill.
                Box(
                    modifier = Modifier
                        .size(if (isVisible) 34.dp else 28.dp)
                        .background(
                            colors.accent.copy(alpha = 0.14f),
                            RoundedCornerShape(if (isVisible) 11.dp else 9.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.Public,
                        null,
                        Modifier.size(if (isVisible) 18.dp else 15.dp),
                        tint = colors.accentForeground,
                    )
                }
                Spacer(Modifier.width(if (isVisible) 10.dp else 8.dp))
                // The open header has a title and a subtitle in a weighted column, while the
                // collapsed pill has one line that ellipsizes within the 220dp cap.
                if (isVisible) {
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(
                            "Источники",
                            color = colors.ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The count is joined with its plural form, so three sources render as "3
                        // источника".
                        Text(
                            "${presentedSources.size} ${sourceCountLabel(presentedSources.size)} · поиск в интернете",
                            color = colors.inkSoft,
                            fontSize = 11.sp,
                        )
                    }
                } else {
                    Text(
                        "Источники · ${presentedSources.size}",
                        color = colors.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // No gap is needed when open because the weighted column already pushes the
                // chevron to the row's end.
                Spacer(Modifier.width(if (isVisible) 0.dp else 6.dp))
                Icon(
                    Icons.Outlined.ExpandMore,
                    null,
                    Modifier
                        .size(if (isVisible) 22.dp else 18.dp)
                        .rotate(chevronRotation),
                    tint = colors.inkMute,
                )
            }
            // Enter and exit use separate fade and size timings; the exit runs shorter, and every
            // duration drops to zero with reduced animations.
            AnimatedVisibility(
                visibleState = visibleState,
                enter = fadeIn(animationSpec = tween(if (reduceAnimations) 0 else 120)) +
                    expandVertically(
                        animationSpec = tween(if (reduceAnimations) 0 else 180),
                        expandFrom = Alignment.Top,
                    ),
                exit = fadeOut(animationSpec = tween(if (reduceAnimations) 0 else 100)) +
                    shrinkVertically(
                        animationSpec = tween(if (reduceAnimations) 0 else 150),
                        shrinkTowards = Alignment.Top,
                    ),
            ) {
                Column(
                    modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    HorizontalDivider(color = colors.line.copy(alpha = 0.66f))
                    // The query is trimmed, and a blank query leaves out the line entirely rather
                    // than showing empty guillemets.
                    query.trim().takeIf(String::isNotEmpty)?.let { value ->
                        Text(
                            "По запросу «$value»",
                            modifier = Modifier.padding(top = 9.dp, bottom = 7.dp),
                            color = colors.inkSoft,
                            fontSize = 11.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Rows are numbered from 1, with a 7dp spacer only between rows and never
                    // before the first.
                    presentedSources.forEachIndexed { index, source ->
                        if (index > 0) Spacer(Modifier.height(7.dp))
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 62.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(colors.card.copy(alpha = 0.72f))
                                .border(1.dp, colors.line.copy(alpha = 0.58f), RoundedCornerShape(14.dp))
                                .clickable(
                                    role = Role.Button,
                                    onClickLabel = "Открыть источник",
                                ) {
                                    // Any exception from parsing or launching, such as no
                                    // installed app being able to handle the URL, is swallowed, so
                                    // the tap then does nothing.
                                    runCatching {
                                        context.startActivity(
                                            Intent(Intent.ACTION_VIEW, Uri.parse(source.url)),
                                        )
                                    }
                                }
                                .padding(horizontal = 10.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(9.dp),
                        ) {
                            // The number badge shows each row's position in the capped list, not
                            // the source's position in the original input.
                            Box(
                                Modifier
                                    .size(28.dp)
                                    .background(colors.accent.copy(alpha = 0.12f), RoundedCornerShape(9.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "${index + 1}",
                                    color = colors.accentForeground,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                Text(
                                    source.title,
                                    color = colors.ink,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // The snippet line is shown only when the snippet is present and
                                // not blank.
                                source.snippet?.takeIf(String::isNotBlank)?.let { snippet ->
                                    Text(
                                        snippet,
                                        color = colors.inkSoft,
                                        fontSize = 11.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                // A missing or blank publisher falls back to the lowercased host
                                // taken from the URL.
                                Text(
                                    source.publisher?.takeIf(String::isNotBlank) ?: source.host,
                                    color = colors.inkMute,
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Icon(
                                Icons.AutoMirrored.Outlined.OpenInNew,
                                null,
                                Modifier.size(16.dp),
                                tint = colors.inkMute,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns null when sanitizeWebSource rejects the source or when java.net.URI cannot parse its
 * URL. Otherwise it copies the sanitized fields and adds the host the card shows.
 */
internal fun webSourcePresentation(source: WebSource): WebSourcePresentation? {
    val safe = sanitizeWebSource(source) ?: return null
    val uri = runCatching { URI(safe.url) }.getOrNull() ?: return null
    // Locale.ROOT keeps the lowercasing independent of the device language, so hosts containing
    // "I" are not changed by locale-specific case rules.
    val host = requireNotNull(uri.host).lowercase(Locale.ROOT)
    return WebSourcePresentation(
        title = safe.title,
        url = safe.url,
        host = host,
        snippet = safe.snippet,
        publisher = safe.publisher,
        publishedAt = safe.publishedAt,
        imageUrl = safe.imageUrl,
        imageAlt = safe.imageAlt,
    )
}

/**
 * Russian plural forms depend on the last two digits. The 11 to 14 range is checked first so it
 * overrides the last-digit rules. For example, 1 and 21 get the singular form, 2 to 4 and 22 get
 * the "few" form, and 0, 5 and 11 to 14 get the "many" form.
 */
internal fun sourceCountLabel(count: Int): String = when {
    count % 100 in 11..14 -> "источников"
    count % 10 == 1 -> "источник"
    count % 10 in 2..4 -> "источника"
    else -> "источников"
}
