/*
 * Signs and checks notification intents with an HMAC-SHA256 keyed by a random per-install secret
 * kept in private shared preferences. A caller signs an identity string when building the intent,
 * then later verifies the carried signature by recomputing it for the same identity. Both paths
 * load the secret under one lock, so only one secret gets created and persisted.
 */
package com.fentatro.app.push

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal const val EXTRA_NOTIFICATION_INTENT_SIGNATURE = "fentatro_notification_intent_signature"
internal const val EXTRA_PUSH_MESSAGE_ID = "fentatro_push_message_id"
private const val AUTH_PREFERENCES = "fentatro_notification_intent_auth"
private const val AUTH_SECRET = "install_secret"
private const val HMAC_ALGORITHM = "HmacSHA256"

private val notificationAuthLock = Any()

internal fun signNotificationIntent(
    context: Context,
    identity: String,
): String {
    val secret = notificationIntentSecret(context.applicationContext)
    return notificationIntentSignature(secret, identity)
}

internal fun verifyNotificationIntent(
    context: Context,
    identity: String,
    signature: String?,
): Boolean {
    // Blank identity or missing signature returns before the secret is read, so this input never
    // creates a secret.
    if (identity.isBlank() || signature.isNullOrBlank()) return false
    val secret = notificationIntentSecret(context.applicationContext)
    return verifyNotificationIntentSignature(secret, identity, signature)
}

internal fun notificationIntentSignature(
    secret: ByteArray,
    identity: String,
): String {
    val mac = Mac.getInstance(HMAC_ALGORITHM)
    mac.init(SecretKeySpec(secret, HMAC_ALGORITHM))
    // Standard Base64 of the 32-byte MAC, so each signature is 44 ASCII characters.
    return Base64.getEncoder().encodeToString(mac.doFinal(identity.toByteArray(Charsets.UTF_8)))
}

internal fun verifyNotificationIntentSignature(
    secret: ByteArray,
    identity: String,
    signature: String?,
): Boolean {
    if (identity.isBlank() || signature.isNullOrBlank()) return false
    val expected = notificationIntentSignature(secret, identity)
    // Constant-time byte comparison; a signature of a different length simply compares unequal.
    return MessageDigest.isEqual(
        expected.toByteArray(Charsets.US_ASCII),
        signature.toByteArray(Charsets.US_ASCII),
    )
}

// Returns the stored 32-byte install secret, generating and persisting a new one if missing or invalid.
private fun notificationIntentSecret(context: Context): ByteArray = synchronized(notificationAuthLock) {
    val preferences = context.getSharedPreferences(AUTH_PREFERENCES, Context.MODE_PRIVATE)
    val encoded = preferences.getString(AUTH_SECRET, null)
    val existing = encoded?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
    // A stored value that fails to decode or is not exactly 32 bytes is replaced, which
    // invalidates signatures made with the old value.
    if (existing != null && existing.size == 32) return existing

    return ByteArray(32).also { generated ->
        SecureRandom().nextBytes(generated)
        // The synchronous commit runs inside the lock, so a concurrent caller reads this secret
        // instead of generating another.
        preferences.edit()
            .putString(AUTH_SECRET, Base64.getEncoder().encodeToString(generated))
            .commit()
    }
}
