/*
 * Renders one memory tree node by handing it directly to MemoryTreeNodeCard.
 */
package com.fentatro.app.ui.memory

import androidx.compose.runtime.Composable
import com.fentatro.app.domain.models.MemoryTreeNode

@Composable
private fun MemoryTreeItem(
    node: MemoryTreeNode,
) {
    MemoryTreeNodeCard(node)
}
