package com.fentatro.app.push

import com.fentatro.app.AppUnderTest
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Firebase starts with the app (the manifest's FirebaseInitProvider), and a token Firebase hands to
 * FentatroMessagingService reaches POST /api/push/fcm/register for the signed-in account.
 */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun aNewFirebaseTokenIsRegisteredForTheSignedInAccount() {
        app.signIn()
        // Throws while FirebaseApp is not started; PushRegistrationManager asks it at every sign-in.
        FirebaseMessaging.getInstance()

        val service = Robolectric.buildService(FentatroMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-new")

        // Push is enabled for the session only once the stand-in has taken the token.
        val manager = app.application.pushRegistrationManager.get()
        val session = runBlocking { service.tokenStore.currentSession() }
        app.waitUntil(10_000L) { manager.isPushEnabledFor(session, System.currentTimeMillis()) }
    }

    @Test
    fun aTokenKeptFromBeforeSignInIsRegisteredAtSignIn() {
        // A token handed over while signed out waits as pending; the sign-in's own token fetch
        // fails here (stand-in Firebase key).
        val tokenStore = Robolectric.buildService(FentatroMessagingService::class.java).create().get().tokenStore
        runBlocking { tokenStore.savePendingFcmToken("fcm-token-early") }
        app.signIn()

        val manager = app.application.pushRegistrationManager.get()
        val session = runBlocking { tokenStore.currentSession() }
        app.waitUntil(10_000L) { manager.isPushEnabledFor(session, System.currentTimeMillis()) }
    }
}
