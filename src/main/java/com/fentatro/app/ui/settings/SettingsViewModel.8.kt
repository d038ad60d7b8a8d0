package com.fentatro.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.domain.models.MailStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class SettingsViewModel(
    private val mailRepository: MailRepository,
    private val userRepository: UserRepository,
    private val actionTracker: ActionTracker,
    private val currentUserId: CurrentUserId,
    private val authRepository: AuthRepository = AuthRepository(ErmolaitCloud.supabase),
    private val authMigrationUseCase: AuthMigrationUseCase,
    private val calendarSyncRepository: CalendarSyncRepository? = null,
    private val shoppingListRepository: ShoppingListRepository? = null,
    private val dataDeleteRepository: AccountDataRepository? = null,
    private val dataResetWorker: RemoteDataResetWorker? = null,
    private val localDataReset: LocalDataReset? = null
) : ViewModel() {
    private val _mailStatus = MutableStateFlow(MailStatus())
    private val _passwordChange = MutableStateFlow<PasswordChangeState>(PasswordChangeState.Idle)
    private val _deleteDataState = MutableStateFlow<DeleteDataState>(DeleteDataState.Idle)

    fun connectYandex() {
        viewModelScope.launch {
            beginAction(
                actionId = "mail-connect-yandex",
                title = "Открываю подключение Яндекс Почты",
                retry = ::connectYandex
            )
            runCatching {
                withContext(Dispatchers.IO) {
                    // The flow from the start call is handed to both the opener and finalize, in
                    // that order.
                    val flow = mailRepository.startYandexConnectFlow()
                    openYandexConnectFlow(flow)
                    mailRepository.finalizeYandexConnect(flow)
                }
            }.onSuccess {
                finishAction(
                    actionId = "mail-connect-yandex",
                    title = "Продолжите подключение в браузере",
                    message = "После возврата Ермолай проверит статус автоматически"
                )
            }.onFailure { throwable ->
                failAction(
                    actionId = "mail-connect-yandex",
                    error = throwable,
                    title = "Не удалось открыть Яндекс Почту",
                    retry = ::connectYandex
                )
            }
        }
    }

    fun disconnectMail() {
        viewModelScope.launch {
            beginAction(
                actionId = "mail-disconnect",
                title = "Отключаю почту",
                retry = ::disconnectMail
            )
            runCatching {
                withContext(Dispatchers.IO) {
                    mailRepository.disconnectMail()
                }
            }.onSuccess {
                // The local status is cleared only after the remote disconnect succeeded.
                _mailStatus.value = MailStatus(false, null, null)
                finishAction(
                    actionId = "mail-disconnect",
                    title = "Почта отключена"
                )
            }.onFailure { throwable ->
                failAction(
                    actionId = "mail-disconnect",
                    error = throwable,
                    title = "Не удалось отключить почту",
                    retry = ::disconnectMail
                )
            }
        }
    }

    fun deleteAllData(onDone: () -> Unit) {
        // A second call while a deletion is still loading is ignored, so the steps below never run
        // twice at once.
        if (_deleteDataState.value is DeleteDataState.Loading) return

        viewModelScope.launch {
            _deleteDataState.value = DeleteDataState.Loading
            runCatching {
                withContext(Dispatchers.IO) {
                    // Remote deletion goes first. If no repository is set, the error message
                    // becomes the Error state and nothing else below runs.
                    dataDeleteRepository?.deleteAllUserData()
                        ?: error("Удаление данных сейчас недоступно")

                    // Calendar and shopping-list cleanup are wrapped so their failures never turn
                    // a finished remote deletion into an Error state.
                    runCatching { calendarSyncRepository?.disconnect() }
                    runCatching { shoppingListRepository?.clearUnavailable() }

                    // These two calls are not wrapped, so a failure here reports Error even though
                    // remote data was already deleted.
                    dataResetWorker?.enqueueHardReset()
                    localDataReset?.clearAll()

                    // Sign-out runs last and its failure is ignored, so the local cleanup above is
                    // not undone by a sign-out error.
                    runCatching { authRepository.signOut() }
                }
            }.onSuccess {
                _deleteDataState.value = DeleteDataState.Done
                // The callback runs only when every unwrapped step succeeded.
                onDone()
            }.onFailure { throwable ->
                _deleteDataState.value = DeleteDataState.Error(
                    message = throwable.message ?: "Не удалось удалить данные"
                )
            }
        }
    }

    fun resetDeleteDataState() {
        _deleteDataState.value = DeleteDataState.Idle
    }

    fun changePassword(currentPassword: String, newPassword: String, onDone: () -> Unit) {
        // A repeated submit while a change is in flight is dropped.
        if (_passwordChange.value is PasswordChangeState.Loading) return
        viewModelScope.launch {
            _passwordChange.value = PasswordChangeState.Loading
            runCatching {
                withContext(Dispatchers.IO) {
                    authRepository.changePassword(currentPassword, newPassword)
                }
            }.onSuccess {
                // Success goes back to Idle rather than a separate done state, and the caller
                // learns of it through onDone.
                _passwordChange.value = PasswordChangeState.Idle
                onDone()
            }.onFailure { throwable ->
                _passwordChange.value = PasswordChangeState.Error(
                    message = throwable.passwordMessage()
                )
            }
        }
    }

    fun resetPasswordChange() {
        _passwordChange.value = PasswordChangeState.Idle
    }
}
