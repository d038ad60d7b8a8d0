/*
 * Turns per-session chat response progress into what the session list shows. Progress is first
 * narrowed to one account. Each remaining entry is then mapped to text, a header activity and a
 * kind. That presentation, together with whether the row is selected, decides the row policy flags
 * and subtitle text.
 */
@file:JvmName("SessionResponseProgressPresentationKt")

package com.fentatro.app.ui.sessions

import com.fentatro.app.data.chat.ChatResponseProgress
import com.fentatro.app.data.chat.ChatResponseProgressStage
import com.fentatro.app.data.chat.ChatResponseProgressState
import com.fentatro.app.ui.chat.ChatHeaderActivity

/**
 * Keys are kept as given and only entries whose accountHash equals the argument remain; for
 * example, {a: X, b: Y} filtered by X yields {a: X}.
 */
internal fun sessionResponseProgressForAccount(
  progress: Map<String, ChatResponseProgress>,
  accountHash: String?,
): Map<String, ChatResponseProgress> =
  if (accountHash.isNullOrBlank()) {
    emptyMap()
  } else {
    progress.filterValues { it.accountHash == accountHash }
  }

/**
 * Null input returns null so callers can show no progress. Both when expressions list every state
 * and stage with no else, so adding a constant forces a branch here.
 */
internal fun sessionResponseProgressPresentation(progress: ChatResponseProgress?): SessionResponseProgressPresentation? {
  progress ?: return null
  return when (progress.state) {
    ChatResponseProgressState.Active ->
      when (progress.stage) {
        ChatResponseProgressStage.Thinking ->
          SessionResponseProgressPresentation("Думаю…", ChatHeaderActivity.Thinking, SessionResponseProgressKind.Active)
        ChatResponseProgressStage.DetailedThinking ->
          SessionResponseProgressPresentation("Рассуждаю подробно…", ChatHeaderActivity.DetailedThinking, SessionResponseProgressKind.Active)
        ChatResponseProgressStage.Searching ->
          SessionResponseProgressPresentation("Ищу в интернете…", ChatHeaderActivity.Searching, SessionResponseProgressKind.Active)
        ChatResponseProgressStage.Typing ->
          SessionResponseProgressPresentation("Печатаю ответ…", ChatHeaderActivity.Typing, SessionResponseProgressKind.Active)
        ChatResponseProgressStage.Uploading ->
          SessionResponseProgressPresentation("Загружаю вложение…", ChatHeaderActivity.Uploading, SessionResponseProgressKind.Active)
        ChatResponseProgressStage.CreatingImage ->
          SessionResponseProgressPresentation("Создаю изображение…", ChatHeaderActivity.CreatingImage, SessionResponseProgressKind.Active)
        ChatResponseProgressStage.CreatingVideo ->
          SessionResponseProgressPresentation("Создаю видео…", ChatHeaderActivity.CreatingVideo, SessionResponseProgressKind.Active)
        ChatResponseProgressStage.Working ->
          SessionResponseProgressPresentation("Выполняю задачу…", ChatHeaderActivity.Working, SessionResponseProgressKind.Active)
        // Recovering reuses the Working header activity but keeps its own text.
        ChatResponseProgressStage.Recovering ->
          SessionResponseProgressPresentation("Восстанавливаю ответ…", ChatHeaderActivity.Working, SessionResponseProgressKind.Active)
      }
    // A finished answer not yet seen becomes Updated, which the row policy treats as a new reply
    // rather than ongoing work.
    ChatResponseProgressState.ReadyUnseen ->
      SessionResponseProgressPresentation("Ответ готов", ChatHeaderActivity.Ready, SessionResponseProgressKind.Updated)
    ChatResponseProgressState.Error ->
      SessionResponseProgressPresentation("Не удалось завершить", ChatHeaderActivity.Error, SessionResponseProgressKind.Error)
  }
}

internal fun sessionResponseProgressRowPolicy(
  presentation: SessionResponseProgressPresentation?,
  selected: Boolean,
): SessionResponseProgressRowPolicy {
  // This is true only for a ready-unseen presentation; a null presentation gives false.
  val updated = presentation?.kind == SessionResponseProgressKind.Updated
  // The first two flags hold for Active or Error, the third marks an unseen answer, and the fourth
  // is selected or updated. For example, Error and unselected gives true, true, false, false with
  // its failure text, while null and selected gives false, false, false, true with null text.
  return SessionResponseProgressRowPolicy(
    presentation != null && !updated,
    presentation != null && !updated,
    updated,
    selected || updated,
    if (updated) "Есть новый ответ" else presentation?.text,
  )
}
