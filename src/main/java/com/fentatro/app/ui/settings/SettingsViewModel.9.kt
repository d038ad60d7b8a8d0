package com.fentatro.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.brief.BriefEngineService
import com.fentatro.app.data.brief.BriefMessageCodec
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.data.dailyq.DailyQuestionService
import com.fentatro.app.data.loops.OpenLoopRepository
import com.fentatro.app.domain.models.ChatMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val chatRepository: ChatRepository,
    private val briefEngine: BriefEngineService,
    private val openLoopRepository: OpenLoopRepository,
    private val dailyQuestionService: DailyQuestionService
) : ViewModel() {

    private val _briefRequest = MutableStateFlow<BriefRequestState>(BriefRequestState.Idle)

    /** Генерирует brief: пока предыдущий запрос в работе, вызов пропускается; иначе
     *  последовательно — переоткрытие истёкших отложенных петель → открытые петли →
     *  дневной вопрос → генерация → assistant-сообщение. Результат — в новой сессии чата. */
    fun requestBrief(briefType: String, onReady: (chatId: String) -> Unit) {
        if (_briefRequest.value is BriefRequestState.Loading) return
        viewModelScope.launch {
            // The account is captured once, and every later read and write uses this snapshot, so
            // an account switch mid-request cannot put the brief into another account.
            val sessionSnapshot = runCatching { requireActiveSession() }.getOrElse {
                _briefRequest.value = BriefRequestState.Error(
                    it.message ?: "Не удалось определить активный аккаунт",
                )
                return@launch
            }
            _briefRequest.value = BriefRequestState.Loading(briefType)
            val gathered = runCatching {
                // Expired snoozed loops are reopened first so that listForBrief already includes
                // them.
                openLoopRepository.reopenExpiredSnoozed()
                val openLoops = openLoopRepository.listForBrief()
                val dailyQuestion = dailyQuestionService.selectFor(briefType)
                openLoops to dailyQuestion
            }
            val (openLoops, dailyQuestion) = gathered.getOrElse {
                // runCatching also catches cancellation, so it is rethrown here; otherwise a
                // cleared viewModelScope would end in an Error state instead of stopping.
                if (it is CancellationException) throw it
                // An error from an account that is no longer active is dropped rather than shown
                // to the new one.
                val sessionStillActive = isSessionActive(sessionSnapshot)
                if (sessionStillActive) {
                    _briefRequest.value = BriefRequestState.Error(
                        it.message ?: "Не удалось подготовить brief",
                    )
                }
                return@launch
            }
            val result = briefEngine.generate(briefType, openLoops, dailyQuestion, sessionSnapshot)
            result
                .onSuccess { brief ->
                    // Карточки brief кодируем в содержимое сообщения; без карточек — обычный текст.
                    val chatId = "brief-$briefType-${UUID.randomUUID()}"
                    // Any type other than "evening" gets the morning title.
                    val title = if (briefType == "evening") "Вечерний отчёт" else "Утренний отчёт"
                    val now = System.currentTimeMillis()
                    val cardContent = brief.response
                        ?.takeIf { BriefMessageCodec.hasCards(it) }
                        ?.let { BriefMessageCodec.encode(it) ?: brief.text }
                        ?: brief.text
                    // The session is saved before its message, which refers to it by chatId.
                    val sessionSaved = chatRepository.saveSession(
                        id = chatId,
                        title = title,
                        preview = brief.text,
                        authSession = sessionSnapshot,
                    )
                    if (!sessionSaved) return@onSuccess
                    val saved = chatRepository.saveMessage(
                        ChatMessage(
                            id = UUID.randomUUID().toString(),
                            chatId = chatId,
                            role = ChatMessage.Role.Assistant,
                            content = cardContent,
                            createdAtMillis = now,
                        ),
                        authSession = sessionSnapshot,
                    )
                    if (!saved) return@onSuccess
                    // Done and onReady happen only while the captured account is still active.
                    if (isSessionActive(sessionSnapshot)) {
                        _briefRequest.value = BriefRequestState.Done(chatId)
                        onReady(chatId)
                    }
                }
                .onFailure {
                    val sessionStillActive = isSessionActive(sessionSnapshot)
                    if (sessionStillActive) {
                        _briefRequest.value = BriefRequestState.Error(
                            it.message ?: "Не удалось сгенерировать brief",
                        )
                    }
                }
        }
    }
}
