/*
 * Reports Gmail connection status and connects or disconnects by passing each call on to
 * MailRepository, with one injected shared instance.
 */
package com.fentatro.app.data.gmail

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.mail.MailRepository
import com.fentatro.app.domain.models.GmailStatus
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class GmailRepository @Inject constructor(
    private val apiService: ApiService,
    private val mailRepository: MailRepository,
) {
    /**
     * Copies the connected flag and email from the mail status into a GmailStatus.
     */
    suspend fun status(): GmailStatus {
        val status = mailRepository.mailStatus()
        return GmailStatus(status.connected, status.email)
    }

    suspend fun connect(): Unit = mailRepository.connectGmail()

    suspend fun disconnect(): Unit = mailRepository.disconnect()
}
