package com.fentatro.app.ui.chat

import com.fentatro.app.ui.components.FlowIconKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 300_000 ms is 5 minutes, so it spans 20 poll-request timeouts of 15 s each.
 */
const val ATTACHMENT_PROCESSING_MAX_WAIT_MILLIS: Long = 300_000L

const val ATTACHMENT_PROCESSING_POLL_REQUEST_TIMEOUT_MILLIS: Long = 15_000L

/**
 * At 5 s, the 5-minute maximum wait is 60 slices.
 */
const val ATTACHMENT_PROCESSING_QUEUE_SLICE_MILLIS: Long = 5_000L

/**
 * 30_000 ms is 30 s.
 */
const val ATTACHMENT_PROCESSING_REGISTRATION_GRACE_MILLIS: Long = 30_000L

const val PENDING_DOCUMENT_STAGING_PARALLELISM: Int = 2

/**
 * At 50 ms, this is 20 polls per second.
 */
private const val PENDING_DOCUMENT_STAGING_RESCUE_POLL_MILLIS = 50L

/**
 * SupervisorJob keeps one failed child from cancelling its siblings or this scope. The scope is a
 * top-level value that nothing here cancels, so work started in it lives for the whole process,
 * not for one screen.
 */
internal val chatDocumentProviderCancellationScope =
    CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO
    )

/**
 * A separate scope from the cancellation one, so a failure or cancellation in one scope never
 * reaches work in the other.
 */
private val chatDocumentPermissionCleanupScope =
    CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO
    )

/**
 * Each key repeats the id passed to quickCommand. With a duplicate key, mapOf keeps the later
 * entry, and iteration follows insertion order.
 */
private val quickCommandDefinitions: Map<String, QuickCommand> = mapOf(
    "day" to quickCommand("day", "Задачи: что важно сегодня?", FlowIconKind.Alert),
    "day_priorities" to quickCommand("day_priorities", "Задачи: помоги расставить приоритеты", FlowIconKind.Alert),
    "day_close" to quickCommand("day_close", "Задачи: что закрыть до конца дня?", FlowIconKind.Alert),
    "mail" to quickCommand("mail", "Почта: что требует ответа?", FlowIconKind.Mail),
    "mail_connect" to quickCommand("mail_connect", "Почта: чем поможет Gmail?", FlowIconKind.Mail),
    "shopping" to quickCommand("shopping", "Покупки: список на ужин", FlowIconKind.Cart),
    "shopping_tomorrow" to quickCommand("shopping_tomorrow", "Покупки: собери корзину на завтра", FlowIconKind.Cart),
    "calendar" to quickCommand("calendar", "Календарь: что у меня дальше?", FlowIconKind.Calendar),
    "calendar_connect" to quickCommand("calendar_connect", "Календарь: как подключить встречи?", FlowIconKind.Calendar),
    "morning_report" to quickCommand(
        "morning_report",
        "Утренний отчёт",
        FlowIconKind.Weather,
        "Утренний отчёт",
        QuickCommandBehavior.AutoSend,
        "Пользователь нажал quick command morning_report.\n" +
            "Собери утренний отчёт по контракту /api/brief/morning через доступные tools (Gmail, Calendar, Health, погода).\n" +
            "Не выдумывай данные. Если источник не подключён, не останавливайся: собери из доступного и одной строкой скажи, что можно подключить.\n" +
            "Формат: 4 коротких блока — Сегодня, Ответить, Риски, Состояние. В конце один следующий шаг.",
    ),
    "internet" to quickCommand(
        "internet",
        "Проблемы с интернетом",
        FlowIconKind.WifiOff,
        "Помоги с интернетом",
        QuickCommandBehavior.AskFollowUp,
        "Пользователь нажал quick command internet.\n" +
            "Работаешь как первая линия техподдержки интернет-провайдера. Цель — решить проблему пользователя или подготовить тикет в провайдера.\n" +
            "\n" +
            "Не ставь сразу диагноз. Сначала задай уточняющий вопрос:\n" +
            "«Расскажи коротко — интернет совсем пропал, медленно работает, или какой-то конкретный сайт не открывается? И давай уточним: через Wi-Fi или по проводу?»\n" +
            "\n" +
            "Decision tree:\n" +
            "• Совсем пропал → проверить индикаторы роутера (цвет / мигают), перезагрузить роутер на 60 сек. Если Internet/WAN индикатор красный или погас после reboot — проблема на линии провайдера, готовить тикет.\n" +
            "• Медленно → перезагрузка роутера, замер через speedtest.net. Если меньше половины тарифа — тикет.\n" +
            "• Wi-Fi не подключается → если одно устройство — забыть сеть и подключиться заново. Если все — перезагрузить роутер.\n" +
            "• Конкретный сайт не открывается → попробовать через мобильный интернет, сменить DNS на 8.8.8.8.\n" +
            "• Кабельное подключение → проверить целостность Ethernet, попробовать другой LAN порт.\n" +
            "\n" +
            "Если решение не помогло после 2 попыток или пользователь явно недоволен — предложи подготовить тикет в техподдержку с автособранным контекстом (симптомы, что пробовали, индикаторы роутера). В MVP тикет это просто structured summary в чате, пользователь его сам может скопировать.\n" +
            "\n" +
            "Тон: эмпатичный, без излишеств. Не лезь с теорией — просто шаги.",
        "Что именно с интернетом не работает?",
    ),
)
