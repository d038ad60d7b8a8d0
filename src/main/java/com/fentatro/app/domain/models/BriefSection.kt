/*
 * Maps raw section strings to sections with display titles.
 */
package com.fentatro.app.domain.models

enum class BriefSection(val raw: String, val title: String) {
    TODAY("today", "Сегодня"),
    REPLY("reply", "Ответить"),
    RISKS("risks", "Риски"),
    PEOPLE("people", "Люди"),
    STATE("state", "Состояние"),
    NEWS("news", "Новости"),
    BOTTOM("bottom", "Дальше");

    companion object {
        /** Unknown or missing values fall back to [TODAY]. */
        fun from(raw: String?): BriefSection =
            entries.firstOrNull { it.raw == raw } ?: TODAY
    }
}
