/*
 * Shows a session search screen driven by SearchViewModel state. The top-bar text field sends each
 * keystroke to updateQuery, and a LaunchedEffect keyed on the query waits before passing the
 * trimmed text to search. The list below shows at most one status hint picked from the state,
 * followed by one SearchResultRow per result, keyed by sessionId. Tapping a row hands that session
 * id to onOpen. SearchHint and SearchResultRow take their colours from LocalErmColors.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.domain.models.SearchResult
import com.fentatro.app.ui.components.CanonicalBackButton
import com.fentatro.app.ui.theme.LocalErmColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** Format dd.MM HH:mm for SearchResult rows (Russian locale). */
private val searchDateFormatter: SimpleDateFormat =
    SimpleDateFormat("dd.MM HH:mm", Locale("ru"))

/**
 * Search screen: a query field in the top bar and the list of matching sessions.
 */
@Composable
fun SearchScreen(
  onBack: () -> Unit,
  onOpen: (String) -> Unit,
  viewModel: SearchViewModel = hiltViewModel(),
) {
  val state by viewModel.state.collectAsStateWithLifecycle()
  val colors = LocalErmColors.current
  val query = state.query

  // Debounced query: search 220ms after the last change.
  LaunchedEffect(state.query) {
    // Each change of state.query cancels the previous effect along with its pending delay. Text
    // that is only whitespace, such as "  ", trims to empty and never calls search.
    val trimmed = state.query.trim()
    if (trimmed.isNotEmpty()) {
      delay(220)
      viewModel.search(trimmed)
    }
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colors.bg)
      .statusBarsPadding(),
  ) {
    TopAppBar(
      title = {
        TextField(
          value = query,
          onValueChange = viewModel::updateQuery,
          modifier = Modifier.fillMaxWidth(),
          placeholder = ComposableSingletonsSearchScreen.searchPlaceholder,
          singleLine = true,
          colors = TextFieldDefaults.colors(
            focusedTextColor = colors.ink,
            unfocusedTextColor = colors.ink,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            cursorColor = colors.accentForeground,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
          ),
        )
      },
      navigationIcon = { CanonicalBackButton(onBack) },
      colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bg),
    )

    LazyColumn(
      modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // The branch order decides which hint wins. An empty query comes first, then loading, then
      // error, then no results, so a loading state with an error set shows only the searching
      // hint. The items call below sits outside this when and renders state.results under every
      // branch.
      when {
        state.query.trim().isEmpty() -> {
          item(content = ComposableSingletonsSearchScreen.startTypingHint)
        }
        state.loading -> {
          item(content = ComposableSingletonsSearchScreen.searchingHint)
        }
        state.error != null -> {
          // The elvis gives a non-null String because state is a delegated property, so the null
          // check above does not smart-cast it.
          item { SearchHint(state.error ?: "") }
        }
        state.results.isEmpty() -> {
          item(content = ComposableSingletonsSearchScreen.noResultsHint)
        }
      }

      // Keys must be unique in a LazyColumn, so two results sharing a sessionId in one list would
      // make it throw.
      items(
        state.results,
        key = { it.sessionId },
      ) { result ->
        SearchResultRow(
          result = result,
          onClick = { onOpen(result.sessionId) },
        )
      }
    }
  }
}

/**
 * Plain status line with a 24dp top gap, used both for the fixed hints and for error text.
 */
@Composable
internal fun SearchHint(text: String) {
  val colors = LocalErmColors.current
  Text(
    text = text,
    modifier = Modifier.padding(top = 24.dp),
    color = colors.inkSoft,
    fontSize = 14.sp,
  )
}

@Composable
internal fun SearchResultRow(
  result: SearchResult,
  onClick: () -> Unit,
) {
  val colors = LocalErmColors.current
  // The clip comes before clickable so the ripple stays inside the rounded card. The padding comes
  // last, so the whole card, padding included, responds to taps.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(colors.card, RoundedCornerShape(16.dp))
      .border(1.dp, colors.line, RoundedCornerShape(16.dp))
      .clip(RoundedCornerShape(16.dp))
      .clickable(onClick = onClick)
      .padding(14.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    Box(
      modifier = Modifier
        .size(38.dp)
        .clip(CircleShape)
        .background(colors.accentSoft),
      contentAlignment = Alignment.Center,
    ) {
      Text(
        text = "⌕",
        color = colors.onAccent,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
      )
    }
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
      // A blank title, including one made only of spaces, falls back to the fixed label "Чат".
      Text(
        text = result.title.ifBlank { "Чат" },
        color = colors.ink,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
      )
      Text(
        text = result.snippet,
        color = colors.inkSoft,
        fontSize = 12.sp,
        maxLines = 3,
      )
      // createdAt is read as epoch milliseconds and formatted by the shared file-level formatter,
      // giving text like "<role> · 05.03 14:07".
      Text(
        text = "${result.matchedRole} · ${searchDateFormatter.format(Date(result.createdAt))}",
        color = colors.inkMute,
        fontSize = 10.sp,
      )
    }
    // The chevron centres itself vertically even though the row aligns its children to the top.
    Text(
      text = "›",
      modifier = Modifier.align(Alignment.CenterVertically),
      color = colors.inkMute,
      fontSize = 18.sp,
    )
  }
}
