/*
 * Four memory categories, each holding a fixed Russian title and subtitle string for display.
 */
package com.fentatro.app.ui.memory

enum class MemoryCategoryGroup(
    val title: String,
    val subtitle: String
) {
    About("О вас", "Факты о вашей жизни и привычках"),
    Preferences("Предпочтения", "Вкусы, интересы и приоритеты"),
    People("Люди", "Важные для вас люди"),
    Projects("Проекты", "Работа, цели и идеи")
}
