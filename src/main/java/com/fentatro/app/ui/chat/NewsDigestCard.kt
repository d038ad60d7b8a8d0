/*
 * Renders a news digest card in a chat. It shows a header with the story count and a dismiss
 * button, a lead story with a wide cover, and numbered secondary stories, and each story opens its
 * URL when tapped. NewsDigestCard decides whether to use the compact layout and how many stories
 * to show. It then passes the same compactLayout flag, the remembered instant and the zone down to
 * the story composables, so every source line is labelled against one moment. NewsDigestStoryImage
 * keeps a load state per image URL and draws nothing when the story has no URL or the load fails.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.size.Scale
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.newspaperSerif
import com.fentatro.app.ui.theme.softNeumorphicSurface
import java.time.Instant
import java.time.ZoneId

/**
 * Builds the card from presentation.stories and calls onDismiss from the close button; it calls
 * visibleStories.first(), which throws on an empty list, so the presentation must hold at least
 * one story.
 */
@Composable
internal fun NewsDigestCard(
    presentation: NewsDigestPresentation,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(22.dp)
    // A font scale of 1.5 or more counts as large text and forces the compact layout, whatever the
    // available width.
    val largeText = LocalDensity.current.fontScale >= 1.5f
    // Captured once per composition of the card, so the date labels do not advance while the card
    // stays on screen; they are computed against the moment the card first appeared.
    val now = remember { Instant.now() }
    val zoneId = remember { ZoneId.systemDefault() }
    val stories = presentation.stories
    // Keyed on the story list, so a new list starts collapsed again. Nothing sets the flag back to
    // false, so once expanded the card stays expanded for that list.
    var isExpanded by remember(stories) { mutableStateOf(false) }

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Large fonts or narrow widths show only two stories until expanded.
        val compactLayout = largeText || maxWidth < 300.dp
        // Example: five stories in a compact, collapsed layout show two and leave three hidden. In
        // a wide layout, or after expanding, all five show.
        val visibleStories = if (compactLayout && !isExpanded) stories.take(2) else stories
        // Zero whenever every story is visible, which keeps the "show more" button out of the
        // layout.
        val hiddenStoryCount = presentation.stories.size - visibleStories.size

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .softNeumorphicSurface(colors.paper, colors.lineHi, shape, 7.dp)
                .padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Newspaper,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = colors.accentForeground,
                )
                Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text(
                        text = "СВОДКА НОВОСТЕЙ",
                        modifier = Modifier.semantics { heading() },
                        color = colors.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.7.sp,
                    )
                    // The count is followed by a word chosen by newsMaterialCountLabel for that
                    // same number.
                    Text(
                        text = "${presentation.stories.size} ${newsMaterialCountLabel(presentation.stories.size)}",
                        color = colors.inkSoft,
                        fontSize = 11.sp,
                    )
                }
                // The 48 dp size keeps the touch target at the usual minimum even though the icon
                // inside is smaller.
                IconButton(onClick = onDismiss, modifier = Modifier.size(48.dp)) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "Скрыть новостное превью",
                        tint = colors.inkMute,
                    )
                }
            }
            HorizontalDivider(
                color = colors.line.copy(alpha = 0.76f),
            )
            Spacer(Modifier.height(12.dp))
            NewsDigestLeadStory(
                story = visibleStories.first(),
                compactLayout = compactLayout,
                now = now,
                zoneId = zoneId,
            )
            // Secondary stories are numbered from 2 because the lead story is number 1. The first
            // item after drop(1) has index 0 and is shown as "02".
            visibleStories.drop(1).forEachIndexed { index, story ->
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(
                    color = colors.line.copy(alpha = 0.56f),
                )
                NewsDigestSecondaryStory(
                    index = index + 2,
                    story = story,
                    compactLayout = compactLayout,
                    now = now,
                    zoneId = zoneId,
                )
            }
            // The button only sets isExpanded. The recomposition that follows recomputes
            // visibleStories with every story, and hiddenStoryCount drops to zero, which removes
            // the button.
            if (hiddenStoryCount > 0) {
                TextButton(
                    onClick = { isExpanded = true },
                    modifier = Modifier.align(Alignment.End).heightIn(min = 48.dp),
                ) {
                    Text(
                        text = "Показать ещё $hiddenStoryCount",
                        color = colors.accentForeground,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Заголовки открывают источники",
                color = colors.inkMute,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Lead story: a 16:9 cover, a fixed kicker label, a large serif title, an optional snippet and the
 * source line. The whole column is one button that opens story.url.
 */
@Composable
private fun NewsDigestLeadStory(
    story: NewsDigestStory,
    compactLayout: Boolean,
    now: Instant,
    zoneId: ZoneId,
) {
    val colors = LocalErmColors.current
    val uriHandler = LocalUriHandler.current
    // Remembered per handler and story so the click lambda is not rebuilt on every recomposition.
    // runCatching drops any exception from openUri, so a link that cannot be opened leaves the tap
    // with no effect instead of crashing the screen. The trailing Unit makes the lambda return
    // Unit rather than the Result.
    val openStory = remember(uriHandler, story) {
        {
            runCatching { uriHandler.openUri(story.url) }
            Unit
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(
                role = Role.Button,
                onClickLabel = "Открыть главную новость",
                onClick = openStory,
            )
            .padding(start = 0.dp, top = 0.dp, end = 8.dp, bottom = 2.dp),
    ) {
        // 420 × 9/16 = 236.25, so the requested size matches the 16:9 aspect ratio the modifier
        // enforces on the box.
        NewsDigestStoryImage(
            story = story,
            width = 420f,
            height = 236.25f,
            isLead = true,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .aspectRatio(16f / 9f),
        )
        Text(
            text = "В ФОКУСЕ",
            color = colors.accentForeground,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
        Spacer(Modifier.height(5.dp))
        // The compact layout allows six title lines instead of four, because larger text or a
        // narrower width wraps the same title onto more lines.
        Text(
            text = story.title,
            color = colors.ink,
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = newspaperSerif,
            lineHeight = 27.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (compactLayout) 6 else 4,
        )
        story.snippet?.let { snippet ->
            Spacer(Modifier.height(7.dp))
            Text(
                text = snippet,
                color = colors.inkSoft,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
        Spacer(Modifier.height(7.dp))
        NewsDigestSourceLine(story = story, now = now, zoneId = zoneId)
    }
}

/**
 * Secondary story row. In the compact layout the number and thumbnail sit on one line with the
 * text below at full width. Otherwise the text takes the space left between the number and the
 * thumbnail on its right.
 */
@Composable
private fun NewsDigestSecondaryStory(
    index: Int,
    story: NewsDigestStory,
    compactLayout: Boolean,
    now: Instant,
    zoneId: ZoneId,
) {
    val uriHandler = LocalUriHandler.current
    // Same guarded opener as the lead story: failures from openUri are discarded and the lambda
    // returns Unit.
    val openStory = remember(uriHandler, story) {
        {
            runCatching { uriHandler.openUri(story.url) }
            Unit
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(
                role = Role.Button,
                onClickLabel = "Открыть новость",
                onClick = openStory,
            )
            .padding(top = 11.dp, end = 8.dp),
    ) {
        // When the story has no image, the compact top row holds only the number, because
        // NewsDigestStoryImage draws nothing.
        if (compactLayout) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NewsDigestStoryNumber(index)
                NewsDigestStoryImage(
                    story = story,
                    width = 96f,
                    height = 60f,
                    isLead = false,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.size(width = 96.dp, height = 60.dp),
                )
            }
            Spacer(Modifier.height(7.dp))
            NewsDigestSecondaryStoryText(
                story = story,
                compactLayout = true,
                now = now,
                zoneId = zoneId,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                NewsDigestStoryNumber(index)
                // weight(1f) lets the text fill whatever width the number and the fixed 88 dp
                // thumbnail leave, and keeps the thumbnail from being pushed off the row.
                NewsDigestSecondaryStoryText(
                    story = story,
                    compactLayout = false,
                    now = now,
                    zoneId = zoneId,
                    modifier = Modifier.weight(1f),
                )
                NewsDigestStoryImage(
                    story = story,
                    width = 88f,
                    height = 56f,
                    isLead = false,
                    shape = RoundedCornerShape(11.dp),
                    modifier = Modifier.size(width = 88.dp, height = 56.dp),
                )
            }
        }
    }
}

@Composable
private fun NewsDigestStoryNumber(index: Int) {
    val colors = LocalErmColors.current
    Text(
        text = index.toString().padStart(2, '0'),
        color = colors.accentForeground.copy(alpha = 0.72f),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = newspaperSerif,
    )
}

/**
 * Title, optional snippet and source line for a secondary story. The compact layout gives the
 * title and snippet more lines because the text spans the full width below the thumbnail row.
 */
@Composable
private fun NewsDigestSecondaryStoryText(
    story: NewsDigestStory,
    compactLayout: Boolean,
    now: Instant,
    zoneId: ZoneId,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    Column(modifier = modifier) {
        Text(
            text = story.title,
            color = colors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = newspaperSerif,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (compactLayout) 5 else 3,
        )
        story.snippet?.let { snippet ->
            Spacer(Modifier.height(4.dp))
            Text(
                text = snippet,
                color = colors.inkSoft,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (compactLayout) 3 else 2,
            )
        }
        Spacer(Modifier.height(5.dp))
        NewsDigestSourceLine(story = story, now = now, zoneId = zoneId)
    }
}

/**
 * Draws a framed cover image, or nothing at all. The width and height are passed to
 * rememberChatCardImageRequest along with Scale.FILL; the displayed size comes from the caller's
 * modifier.
 */
@Composable
private fun NewsDigestStoryImage(
    story: NewsDigestStory,
    width: Float,
    height: Float,
    isLead: Boolean,
    shape: RoundedCornerShape,
    modifier: Modifier = Modifier,
) {
    // With no URL the composable returns before creating any state, so no empty placeholder box
    // takes up space.
    val imageUrl = story.imageUrl ?: return
    // The state is keyed on the URL, so a new URL starts again from Loading, even after an earlier
    // URL failed.
    var loadState by remember(imageUrl) { mutableStateOf(NewsDigestImageLoadState.Loading) }
    // After a failed load the whole box is dropped, and the surrounding layout closes up as if the
    // story had no image.
    if (loadState == NewsDigestImageLoadState.Error) return
    val colors = LocalErmColors.current
    val imageRequest = rememberChatCardImageRequest(imageUrl, width, height, Scale.FILL)
    Box(
        modifier = modifier
            .clip(shape)
            .background(colors.surface1, shape)
            .border(1.dp, colors.line.copy(alpha = 0.72f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder is drawn first in the Box, so AsyncImage covers it once the image
        // paints. clearAndSetSemantics hides it from accessibility services, which leaves the
        // image's own description as the only one announced.
        if (loadState == NewsDigestImageLoadState.Loading) {
            Column(
                modifier = Modifier.clearAndSetSemantics {},
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Newspaper,
                    contentDescription = null,
                    modifier = Modifier.size(if (isLead) 24.dp else 18.dp),
                    tint = colors.inkMute,
                )
                if (isLead) {
                    Text(
                        text = "Загружаю обложку…",
                        color = colors.inkMute,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        AsyncImage(
            model = imageRequest,
            contentDescription = story.imageAlt ?: "Обложка: ${story.title}",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            onState = { state ->
                loadState = when (state) {
                    is AsyncImagePainter.State.Success -> NewsDigestImageLoadState.Success
                    is AsyncImagePainter.State.Error -> NewsDigestImageLoadState.Error
                    else -> NewsDigestImageLoadState.Loading
                }
            },
        )
    }
}

/**
 * Source and date line shared by the lead and secondary stories, with a decorative open-in-new
 * icon that has no description of its own.
 */
@Composable
private fun NewsDigestSourceLine(
    story: NewsDigestStory,
    now: Instant,
    zoneId: ZoneId,
) {
    // Recomputed only when the publisher, host, publication time, reference instant or zone
    // changes; changes to other story fields reuse the cached label.
    val label = remember(story.publisher, story.host, story.publishedAt, now, zoneId) {
        newsStorySourceDateLabel(story, now, zoneId)
    }
    val colors = LocalErmColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take the remaining width while the icon keeps its fixed size
        // at the end of the row; text longer than two lines is cut with an ellipsis.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colors.inkMute,
            fontSize = 10.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.OpenInNew,
            contentDescription = null,
            modifier = Modifier.padding(start = 5.dp).size(13.dp),
            tint = colors.inkMute,
        )
    }
}
