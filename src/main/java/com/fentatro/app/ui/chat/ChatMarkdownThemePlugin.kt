/*
 * Applies a ChatMarkdownThemeSpec to Markwon. configureTheme maps the spec's colors and pixel
 * sizes onto the theme and fixes underlined links, a monospace code font, a medium sans-serif
 * heading font and no heading break. configureSpansFactory tints block quote text.
 */
package com.fentatro.app.ui.chat

import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.core.MarkwonTheme
import org.commonmark.node.BlockQuote

internal class ChatMarkdownThemePlugin(
    private val spec: ChatMarkdownThemeSpec
) : AbstractMarkwonPlugin() {
    override fun configureTheme(builder: MarkwonTheme.Builder) {
        builder
            .linkColor(spec.linkColorArgb)
            .isLinkUnderlined(true)
            .blockMargin(spec.blockMarginPx)
            .blockQuoteWidth(spec.blockQuoteWidthPx)
            .blockQuoteColor(spec.quoteBarColorArgb)
            .listItemColor(spec.listMarkerColorArgb)
            .bulletWidth(spec.bulletWidthPx)
            .bulletListItemStrokeWidth(spec.bulletStrokeWidthPx)
            .codeTextColor(spec.inlineCodeTextColorArgb)
            .codeBackgroundColor(spec.inlineCodeBackgroundColorArgb)
            .codeTypeface(Typeface.MONOSPACE)
            .codeTextSize(spec.inlineCodeTextSizePx)
            .headingTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
            .headingTextSizeMultipliers(spec.headingTextSizeMultipliers.toFloatArray())
            .headingBreakHeight(0)
            .thematicBreakColor(spec.dividerColorArgb)
            .thematicBreakHeight(spec.thematicBreakHeightPx)
    }

    override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
        // appendFactory adds this color span alongside the default block quote span rather than
        // replacing it.
        builder.appendFactory(BlockQuote::class.java) { _, _ ->
            ForegroundColorSpan(spec.quoteTextColorArgb)
        }
    }
}
