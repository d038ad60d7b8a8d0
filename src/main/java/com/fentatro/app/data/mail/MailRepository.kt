/*
 * Reports and manages the mail-provider connection of the active account through ApiService calls
 * tagged with the session epoch. Each public call first takes a TokenStore session snapshot and
 * fails if it has no access token. Status checks Gmail before Yandex, and disconnect uses that
 * status to pick an endpoint. Connecting fetches a launch code, confirms the session is unchanged,
 * then opens the provider start page in a browser.
 */
package com.fentatro.app.data.mail

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.domain.models.MailStatus

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MailRepository @Inject constructor(
    private val apiService: ApiService,
    private val tokenStore: TokenStore,
    @ApplicationContext private val context: Context
) {
    suspend fun mailStatus(): MailStatus = mailStatus(requireActiveSession())

    /**
     * Returns the first connected provider, so Gmail wins if both report connected; a Gmail
     * failure with Yandex connected still yields the Yandex status without an error.
     */
    private suspend fun mailStatus(expectedSession: AuthSessionSnapshot): MailStatus {
        val tag = AuthSessionTag(expectedSession.epoch)
        val gmail = runCatching { apiService.gmailStatus(tag) }
        if (gmail.isSuccess && gmail.getOrNull()?.connected == true) {
            return MailStatus(true, "gmail", gmail.getOrNull()?.email)
        }
        val yandex = runCatching { apiService.yandexStatus(tag) }
        if (yandex.isSuccess && yandex.getOrNull()?.connected == true) {
            return MailStatus(true, yandex.getOrNull()?.provider ?: "yandex", yandex.getOrNull()?.email)
        }
        // Errors are only surfaced when no provider reported a connection
        if (gmail.isFailure) throw gmail.exceptionOrNull()!!
        if (yandex.isFailure) throw yandex.exceptionOrNull()!!
        // Reached only when both calls succeeded and neither reported a connection.
        return MailStatus(false, null, null)
    }

    suspend fun connectGmail() = openProvider("google")
    suspend fun connectYandex() = openProvider("yandex")

    suspend fun disconnect() {
        val expectedSession = requireActiveSession()
        val tag = AuthSessionTag(expectedSession.epoch)
        // With no connected provider the provider is null, so no disconnect call is made.
        when (mailStatus(expectedSession).provider) {
            "gmail" -> apiService.gmailDisconnect(tag)
            "yandex" -> apiService.yandexDisconnect(tag)
        }
    }

    private suspend fun openProvider(providerPath: String) {
        val expectedSession = requireActiveSession()
        val tag = AuthSessionTag(expectedSession.epoch)
        val code = apiService.launchCode(tag).code
        // Any result other than true counts as an account switch during the launch-code request,
        // so the code is never opened for another account.
        if (tokenStore.withMatchingActiveSession(expectedSession) { true } != true) {
            error("Account changed while connecting mail")
        }
        openUrl("${"https://app.example/".trimEnd('/')}/api/auth/$providerPath/start?code=$code&platform=android")
    }

    private suspend fun requireActiveSession(): AuthSessionSnapshot = tokenStore.currentSession().also { session ->
        if (session.accessToken.isNullOrBlank()) {
            error("No active account")
        }
    }

    private fun openUrl(url: String) {
        val uri = Uri.parse(url)
        try {
            val tabs = CustomTabsIntent.Builder().build()
            // This is needed because the context is the application context, not an Activity.
            tabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            tabs.launchUrl(context, uri)
        } catch (_: ActivityNotFoundException) {
            // Used when no activity can handle the Custom Tabs intent.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
