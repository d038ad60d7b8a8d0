package com.fentatro.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.domain.health.HealthConnectService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class SettingsViewModel(
    private val healthConnectService: HealthConnectService,
) : ViewModel() {

    private val _healthConnected = MutableStateFlow(false)
    private val _healthAvailable = MutableStateFlow(false)

    private var mailRefreshJob: Job? = null
    private var healthRefreshJob: Job? = null
    private var lastPassiveMailRefreshNanos: Long? = null
    private var lastPassiveHealthRefreshNanos: Long? = null

    fun refreshMail(showFeedback: Boolean = false) {
        // Only one mail refresh runs at a time. A call made while one is active is dropped, even
        // one asking for feedback.
        if (mailRefreshJob?.isActive == true) return
        // nanoTime is monotonic, so changes to the wall clock can't skip or force a passive
        // refresh.
        val nowNanos = System.nanoTime()
        // Passive refreshes are skipped while the previous one is still fresh.
        if (!showFeedback && isPassiveRefreshFresh(lastPassiveMailRefreshNanos, nowNanos)) return
        // The timestamp is taken before the refresh runs, so a failed passive refresh still starts
        // a new freshness window. Refreshes with feedback never move it, so they don't delay the
        // next passive one.
        if (!showFeedback) lastPassiveMailRefreshNanos = nowNanos
        mailRefreshJob = viewModelScope.launch {
            refreshMailData(showFeedback)
        }
    }

    fun refreshHealthConnect(showFeedback: Boolean = false) {
        if (healthRefreshJob?.isActive == true) return
        val nowNanos = System.nanoTime()
        // Passive refreshes are skipped while the previous one is still fresh.
        if (!showFeedback && isPassiveRefreshFresh(lastPassiveHealthRefreshNanos, nowNanos)) return
        // As with mail, only passive health refreshes record the time, and they record it before
        // they run.
        if (!showFeedback) lastPassiveHealthRefreshNanos = nowNanos
        healthRefreshJob = viewModelScope.launch {
            refreshHealthConnectData(showFeedback)
        }
    }

    fun enableHealthConnectAfterDisclosure() {
        viewModelScope.launch {
            // This action has no retry, unlike disconnect and Gmail connect, which retry by
            // calling themselves.
            beginAction(
                actionId = "health-connect",
                title = "Подключаю Health Connect",
                retry = null,
            )
            runCatching {
                healthConnectService.acceptDisclosureV1AndEnableSync()
                val available = healthConnectService.isAvailable()
                val connected = withContext(Dispatchers.IO) { isHealthConnectConnected() }
                available to connected
            }.onSuccess { (available, connected) ->
                _healthAvailable.value = available
                _healthConnected.value = connected
                // A run that finishes but leaves Health Connect disconnected is reported as a
                // failure, not a success.
                if (connected) {
                    finishAction(
                        actionId = "health-connect",
                        title = "Health Connect подключён",
                    )
                } else {
                    failAction(
                        actionId = "health-connect",
                        title = "Не удалось подключить Health Connect",
                        error = IllegalStateException("Не все разрешения выданы"),
                        retry = null,
                    )
                }
            }.onFailure {
                failAction(
                    actionId = "health-connect",
                    title = "Не удалось подключить Health Connect",
                    error = it,
                    retry = null,
                )
            }
        }
    }

    fun disconnectHealthConnect() {
        viewModelScope.launch {
            beginAction(
                actionId = "health-disconnect",
                title = "Отключаю Health Connect",
                retry = ::disconnectHealthConnect,
            )
            runCatching {
                withContext(Dispatchers.IO) { disconnectHealthConnectOnIo() }
            }.onSuccess {
                // The flag changes only on success. After a failure it keeps its previous value.
                _healthConnected.value = false
                finishAction(
                    actionId = "health-disconnect",
                    title = "Health Connect отключён",
                )
            }.onFailure {
                failAction(
                    actionId = "health-disconnect",
                    title = "Не удалось отключить Health Connect",
                    error = it,
                    retry = ::disconnectHealthConnect,
                )
            }
        }
    }

    fun connectGmail() {
        viewModelScope.launch {
            beginAction(
                actionId = "mail-connect-gmail",
                title = "Открываю подключение Gmail",
                retry = ::connectGmail,
            )
            runCatching {
                withContext(Dispatchers.IO) { connectGmailOnIo() }
            }.onSuccess {
                // Success here means only that the browser flow was opened, not that Gmail is
                // connected.
                finishAction(
                    actionId = "mail-connect-gmail",
                    title = "Продолжите подключение в браузере",
                    message = "После возврата Ермолай проверит статус автоматически",
                )
            }.onFailure {
                failAction(
                    actionId = "mail-connect-gmail",
                    title = "Не удалось открыть Gmail",
                    error = it,
                    retry = ::connectGmail,
                )
            }
        }
    }

}
