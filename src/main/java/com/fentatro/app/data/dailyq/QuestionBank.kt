/*
 * Holds a fixed bank of Russian-language daily questions, each paired with a category tag. There
 * are 28 entries: seven each under "personal", "work", "habits" and "preferences", grouped in that
 * order. Callers read everything through the single ALL list.
 */
package com.fentatro.app.data.dailyq

/**
 * As a Kotlin object, the list is built once, when the object is first accessed, and then shared
 * by every caller.
 */
object QuestionBank {
    /**
     * Read-only list that keeps declaration order. Category tags are plain string literals with
     * nothing checking them, so a misspelled tag would silently form a new category.
     */
    val ALL = listOf(
        // --- Личное ---
        DailyQuestion("С кем ты обычно проводишь выходные?", "personal"),
        DailyQuestion("Есть ли у тебя домашние животные?", "personal"),
        DailyQuestion("Какой у тебя режим дня — жаворонок или сова?", "personal"),
        DailyQuestion("Какое блюдо ты ел в детстве чаще всего?", "personal"),
        DailyQuestion("Где ты живёшь — квартира, дом, общежитие?", "personal"),
        DailyQuestion("Какой у тебя любимый праздник в году?", "personal"),
        DailyQuestion("Какой язык ты учил последним?", "personal"),

        // --- Работа ---
        DailyQuestion("Чем ты занимаешься по работе?", "work"),
        DailyQuestion("Работаешь удалённо или в офисе?", "work"),
        DailyQuestion("Есть ли рабочие задачи которые повторяются каждую неделю?", "work"),
        DailyQuestion("Чем тебе нравится твоя работа больше всего?", "work"),
        DailyQuestion("Что тебя бесит в работе чаще всего?", "work"),
        DailyQuestion("Когда у тебя следующий дедлайн?", "work"),
        DailyQuestion("Как часто ты переключаешься между задачами?", "work"),

        // --- Привычки ---
        DailyQuestion("Ты занимаешься спортом? Как часто?", "habits"),
        DailyQuestion("Готовишь сам или заказываешь?", "habits"),
        DailyQuestion("Как обычно добираешься на работу?", "habits"),
        DailyQuestion("Сколько часов спишь в среднем?", "habits"),
        DailyQuestion("Пьёшь утренний кофе или сразу к делу?", "habits"),
        DailyQuestion("Часто ли ходишь пешком?", "habits"),
        DailyQuestion("Какие приложения открываешь первым делом утром?", "habits"),

        // --- Предпочтения ---
        DailyQuestion("Какую музыку слушаешь?", "preferences"),
        DailyQuestion("Предпочитаешь текст или голосовые?", "preferences"),
        DailyQuestion("Утренний кофе или чай?", "preferences"),
        DailyQuestion("Какой жанр кино или сериалов выбираешь?", "preferences"),
        DailyQuestion("Каналы Telegram или другие источники новостей?", "preferences"),
        DailyQuestion("Любимая кухня — азиатская, итальянская, русская, ещё какая-то?", "preferences"),
        DailyQuestion("Часто переписываешься в мессенджерах или предпочитаешь созвон?", "preferences"),
    )
}
