/*
 * Builds and caches Markwon renderers so that calls with the same size and theme reuse one
 * renderer. obtain runs under the object's lock. On a miss it builds a renderer with the optional
 * theme plugin, the inline parser and the LaTeX plugin. The access-ordered map then evicts the
 * least recently used entry once more than twelve are held.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import io.noties.markwon.Markwon
import io.noties.markwon.ext.latex.JLatexMathPlugin
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin
import java.util.concurrent.Executors

internal object ChatMarkdownRenderers {

    /**
     * Every renderer built here shares this single background thread for LaTeX work, and daemon
     * status keeps it from holding the process open.
     */
    private val latexExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "fentatro-latex").apply {
            isDaemon = true
        }
    }

    // Access-ordered map that keeps only the 12 most recently used renderers.
    private val renderers = object : LinkedHashMap<ChatMarkdownRendererCacheKey, Markwon>(
        12,
        0.75f,
        true
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<ChatMarkdownRendererCacheKey, Markwon>?): Boolean {
            return size > 12
        }
    }

    /**
     * The lock makes the check and insert atomic on the LinkedHashMap, which is not thread-safe
     * and is reordered even by reads in access order.
     */
    @Synchronized
    fun obtain(
        context: Context,
        textSizePx: Float,
        themeSpec: ChatMarkdownThemeSpec?
    ): Markwon {
        val key = chatMarkdownRendererCacheKey(textSizePx, themeSpec)
        return renderers.getOrPut(key) {
            // The application context keeps cached renderers from holding onto an activity.
            val builder = Markwon.builder(context.applicationContext)
            if (themeSpec != null) {
                builder.usePlugin(
                    ChatMarkdownThemePlugin(spec = themeSpec)
                )
            }
            builder
                .usePlugin(MarkwonInlineParserPlugin.create())
                .usePlugin(
                    JLatexMathPlugin.create(textSizePx) { builder ->
                        builder.inlinesEnabled(true)
                            .blocksEnabled(true)
                            .executorService(latexExecutor)
                        // Wide block formulas are fitted to the canvas width.
                        builder.theme().blockFitCanvas(true)
                    }
                )
                .build()
        }
    }
}
