/*
 * Composes one row of the news feed list for a given index by looking up the story, building its
 * click callbacks and passing them to NewsStoryRow. Change flags from the caller and the composer
 * decide whether the row can be skipped. The remembered callbacks are read in a fixed order within
 * one replace group, so the two rememberedValue and updateRememberedValue pairs must stay in the
 * same sequence.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.fentatro.app.data.news.NewsFeedStory

class NewsFeedListItemContent(
    private val items: List<NewsFeedStory>,
    private val onStory: (NewsFeedStory) -> Unit,
    private val onDiscuss: (NewsFeedStory) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // When the caller has not already said whether scope changed, the composer is asked, and 4
        // is recorded for changed or 2 for unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Only when both arguments read as unchanged can a skipping composer reuse the earlier
        // output and return.
        if ((dirty and 147) == 146) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // Throws if index is outside items.
        val story = items[index]
        composer.startReplaceGroup(-101945185)
        // Click handlers are cached and only rebuilt when the callback or the story changes.
        val openInvalid = composer.changed(onStory) or composer.changedInstance(story)
        // Composer.Empty means the slot is still unset, so the lambda is created even when nothing
        // changed.
        var onOpen = composer.rememberedValue()
        if (openInvalid || onOpen === Composer.Empty) {
            onOpen = { onStory(story) }
            composer.updateRememberedValue(onOpen)
        }
        val discussInvalid = composer.changed(onDiscuss) or composer.changedInstance(story)
        var onDiscussClick = composer.rememberedValue()
        if (discussInvalid || onDiscussClick === Composer.Empty) {
            onDiscussClick = { onDiscuss(story) }
            composer.updateRememberedValue(onDiscussClick)
        }
        // The row is composed through a composable lambda, which takes the composer directly.
        (composableLambdaInstance(-632812320, true) @Composable {
            NewsStoryRow(story, onOpen as () -> Unit, onDiscussClick as () -> Unit)
        } as Function2<Composer, Int, Unit>).invoke(composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
