/*
 * Plain enum of four indicator states with no data.
 */
package com.fentatro.app.ui.chat

/** Индикатор режима поиска/детализации. */
internal enum class ComposerModesIndicator {
    None,
    WebSearch,
    Detailed,
    Both,
}
