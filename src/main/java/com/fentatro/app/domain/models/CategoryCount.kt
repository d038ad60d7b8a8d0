/*
 * Pairs a category string with its integer count as one value.
 */
package com.fentatro.app.domain.models

data class CategoryCount(val category: String, val count: Int)
