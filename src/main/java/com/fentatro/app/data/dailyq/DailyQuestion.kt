/*
 * Holds one daily question's text and its category.
 */
package com.fentatro.app.data.dailyq

data class DailyQuestion(val text: String, val category: String)
