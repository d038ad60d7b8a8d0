/*
 * Pairs a search mode setting with the title and subtitle shown for it.
 */
package com.fentatro.app.ui.more

import com.fentatro.app.ui.settings.SearchModeSetting

internal data class SearchModePresentation(
  val mode: SearchModeSetting,
  val title: String,
  val subtitle: String,
)
