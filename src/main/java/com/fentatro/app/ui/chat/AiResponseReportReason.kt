/*
 * Each report reason pairs a code, which every report sends, with a Russian label, which is left
 * out for private chats.
 */
package com.fentatro.app.ui.chat

enum class AiResponseReportReason(val code: String, val label: String) {
    Harmful("harmful", "Опасный или вредный ответ"),
    HateOrHarassment("hate_or_harassment", "Оскорбления или травля"),
    SexualContent("sexual_content", "Сексуальный контент"),
    FalseOrMisleading("false_or_misleading", "Ложная или вводящая в заблуждение информация"),
    Privacy("privacy", "Нарушение приватности"),
    Other("other", "Другое"),
}
