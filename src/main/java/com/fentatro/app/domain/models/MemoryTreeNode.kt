/*
 * Recursive tree node: children default to empty, and confidence, status and updatedAt default to
 * null.
 */
package com.fentatro.app.domain.models

data class MemoryTreeNode(
    val id: String,
    val category: String,
    val canonical: String,
    val depth: Int,
    val confidence: Double? = null,
    val status: String? = null,
    val updatedAt: Long? = null,
    val children: List<MemoryTreeNode> = emptyList()
)
