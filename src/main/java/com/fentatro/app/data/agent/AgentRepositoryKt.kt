/*
 * Builds the agent's short greeting line. The communication style picks the phrase, CONCISE and
 * CARING switch on whether anything needs attention, and FRIENDLY uses the local hour.
 */
@file:JvmName("AgentRepositoryKt")

package com.fentatro.app.data.agent

import java.time.LocalTime

fun greeting(
    userName: String,
    style: AgentCommunicationStyle,
    attentionCount: Int,
    localHour: Int = LocalTime.now().hour,
): String {
    // A blank name adds nothing; a name " X " becomes ", X".
    val name = userName.trim().takeIf { it.isNotEmpty() }?.let { ", $it" }.orEmpty()
    return when (style) {
        AgentCommunicationStyle.CONCISE -> if (attentionCount > 0) "Есть важное$name" else "Всё спокойно$name"
        AgentCommunicationStyle.FRIENDLY -> "${timeAwareGreeting(localHour)}$name"
        AgentCommunicationStyle.BUSINESS -> "Сводка готова$name"
        AgentCommunicationStyle.CARING -> if (attentionCount > 0) "Я рядом$name" else "Можно выдохнуть$name"
    }
}

/**
 * The hour is clamped before matching, so 25 becomes 23 and -1 becomes 0, and both give the night
 * greeting.
 */
fun timeAwareGreeting(localHour: Int): String = when (localHour.coerceIn(0, 23)) {
    in 5..11 -> "Доброе утро"
    in 12..16 -> "Добрый день"
    in 17..22 -> "Добрый вечер"
    else -> "Доброй ночи"
}
