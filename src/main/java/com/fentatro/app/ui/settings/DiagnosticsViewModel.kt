/*
 * Stateless helpers for the diagnostics screen. They check feedback text before sending, turn send
 * failures into user-facing messages, and encode a DiagnosticsUiState plus DiagnosticsEnvironment
 * as a JSON report.
 */
package com.fentatro.app.ui.settings

import com.google.gson.Gson
import retrofit2.HttpException
import java.io.IOException

/**
 * Returns an error message, or null if the text is acceptable; the length counts UTF-16 chars, so
 * 2001 letters fail.
 */
internal fun validateFeedbackText(text: String): String? = when {
    text.isBlank() -> "Опишите, что произошло"
    text.length > 2000 -> "Описание должно быть не длиннее 2000 символов"
    else -> null
}

/**
 * Only HTTP 400, 401 and 429 get their own wording; other codes and other throwables share the
 * generic message.
 */
internal fun Throwable.feedbackUserMessage(): String = when {
    this is HttpException -> when (code()) {
        400 -> "Проверьте описание и попробуйте снова"
        401 -> "Сессия истекла. Войдите снова"
        429 -> "За последний час уже отправлено 5 обращений. Попробуйте позже"
        else -> "Не удалось отправить обращение"
    }
    this is IOException -> "Нет соединения с интернетом"
    else -> "Не удалось отправить обращение"
}

internal fun buildDiagnosticsReport(
    state: DiagnosticsUiState,
    environment: DiagnosticsEnvironment,
    generatedAtMs: Long = System.currentTimeMillis(),
): String {
    // linkedMapOf keeps insertion order, so the JSON keys come out as written; default Gson
    // settings drop entries whose value is null.
    val payload = linkedMapOf(
        "schema_version" to 1,
        "platform" to "android",
        "app" to linkedMapOf(
            "version" to environment.appVersion,
            "version_code" to environment.versionCode,
            "build_type" to environment.buildType,
        ),
        "device" to linkedMapOf(
            "android" to environment.androidRelease,
            "api_level" to environment.apiLevel,
            "manufacturer" to environment.manufacturer.safeDiagnosticsValue(),
            "model" to environment.model.safeDiagnosticsValue(),
        ),
        "connection" to linkedMapOf(
            "network_available" to state.networkAvailable,
            "backend_available" to state.backendAvailable,
            "latency_ms" to state.backendLatencyMs,
        ),
        "sync" to linkedMapOf(
            "last_successful_ms" to state.lastSuccessfulSyncMs,
        ),
        "local_counts" to linkedMapOf(
            "chats" to state.localChats,
            "memory_facts" to state.memoryFacts,
            "shared_links" to state.sharedLinks,
        ),
        "error" to state.error,
        "generated_at_ms" to generatedAtMs,
    )
    // check throws IllegalStateException above 8192 UTF-8 bytes; Cyrillic takes two bytes per
    // char, so a 4500-char error trips it.
    return Gson().toJson(payload).also { json ->
        // The encoded report must fit into 8 KiB.
        check(json.toByteArray(Charsets.UTF_8).size <= 8_192) {
            "Diagnostics report exceeds the backend limit"
        }
    }
}

// Replaces control characters with spaces, trims and caps the length at 128 characters.
private fun String.safeDiagnosticsValue(): String =
    replace(Regex("\\p{C}+"), " ").trim().take(128)
