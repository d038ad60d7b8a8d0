/*
 * Supplies fixed sample question-and-answer pairs for previewing tone profiles. Each scenario
 * holds one question and one answer per profile. tonePreviewCopy picks a scenario by index and an
 * answer by profile string. nextTonePreviewIndex steps the index cyclically. Both functions wrap
 * any Int index, negatives included, into the list's range, so callers can keep an unbounded
 * counter.
 */
package com.fentatro.app.ui.settings

/**
 * List order defines the indices 0 to 2, and the list size is the modulus for both index
 * functions, so adding or removing an entry changes the wrap-around.
 */
private val TonePreviewScenarios = listOf(
    TonePreviewScenario(
        question = "Как мне лучше спланировать день?",
        friendAnswer = "Давай выберем три главных дела и оставим между ними немного воздуха — так день не превратится в гонку.",
        helpfulAnswer = "Выберите три приоритетные задачи, назначьте каждой время и оставьте резерв на непредвиденные дела.",
        expertAnswer = "Разделите день на фокус-блоки по 60–90 минут и расположите задачи по приоритету и уровню энергии.",
        customAnswer = "Начните с трёх главных задач, определите время для каждой и оставьте небольшой резерв.",
        serverAnswer = "Сначала уточню ваши приоритеты и ограничения, затем предложу подходящий план дня.",
    ),
    TonePreviewScenario(
        question = "Как подготовиться к важной встрече?",
        friendAnswer = "Собери главные мысли, заранее проверь материалы и оставь десять минут, чтобы спокойно настроиться.",
        helpfulAnswer = "Сформулируйте цель встречи, подготовьте три ключевых тезиса и список вопросов.",
        expertAnswer = "Определите желаемый результат, аргументы, возможные возражения и критерии следующего шага.",
        customAnswer = "Определите цель, подготовьте ключевые тезисы и заранее проверьте материалы.",
        serverAnswer = "Соберу ключевые цели встречи и подготовлю последовательный план.",
    ),
    TonePreviewScenario(
        question = "Как быстрее разобраться в новой теме?",
        friendAnswer = "Начни с общей картины, а потом разберём сложные места по одному — без перегруза.",
        helpfulAnswer = "Изучите краткий обзор, выпишите основные понятия и закрепите их небольшим практическим заданием.",
        expertAnswer = "Постройте карту понятий, изучите первичные источники и проверьте понимание на практическом кейсе.",
        customAnswer = "Сначала разберите общую картину, затем основные понятия и закрепите их практикой.",
        serverAnswer = "Начну с общей картины, выделю основные понятия и предложу способ проверить понимание.",
    ),
)

fun getTonePreviewExampleCount(): Int = TonePreviewScenarios.size

fun tonePreviewCopy(profile: String, exampleIndex: Int): TonePreviewCopy {
    // The index is wrapped first, so 4 selects the second scenario and -1 selects the third; no
    // caller index reaches the list out of range.
    val scenario = TonePreviewScenarios[exampleIndex.floorMod(getTonePreviewExampleCount())]
    // Exact string match against the profile constants; any other value, including an unknown id,
    // falls through to the server answer.
    val answer = when (profile) {
        ToneProfileFriend -> scenario.friendAnswer
        ToneProfileHelpful -> scenario.helpfulAnswer
        ToneProfileExpert -> scenario.expertAnswer
        ToneProfileCustom -> scenario.customAnswer
        else -> scenario.serverAnswer
    }
    return TonePreviewCopy(question = scenario.question, answer = answer)
}

/**
 * The index is normalized before adding one, so out-of-range input still yields its successor: 2
 * gives 0, -1 becomes 2 and then 0, and 5 becomes 2 and then 0.
 */
fun nextTonePreviewIndex(currentIndex: Int): Int =
    (currentIndex.floorMod(getTonePreviewExampleCount()) + 1) % getTonePreviewExampleCount()

// Non-negative remainder, so negative indices wrap around.
private fun Int.floorMod(divisor: Int): Int = ((this % divisor) + divisor) % divisor

/** The sample question and the answer in the chosen tone. */
data class TonePreviewCopy(
    val question: String,
    val answer: String,
)
