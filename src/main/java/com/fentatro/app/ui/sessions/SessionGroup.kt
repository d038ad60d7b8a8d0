/*
 * Session list sections, pinned first and then by age, each with a Russian display label.
 */
package com.fentatro.app.ui.sessions

enum class SessionGroup(val label: String) {
    PINNED("Закреплённые"),
    TODAY("Сегодня"),
    YESTERDAY("Вчера"),
    LAST_SEVEN_DAYS("Последние 7 дней"),
    EARLIER("Ранее"),
}
