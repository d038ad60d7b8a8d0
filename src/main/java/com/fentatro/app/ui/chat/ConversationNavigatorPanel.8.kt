package com.fentatro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

// Clickable row that presents one navigator highlight, announced to accessibility services as a single button.
@Composable internal fun NavigatorHighlightRow( highlight: ConversationNavigatorHighlight, index: Int, count: Int, onOpen: () -> Unit ) { val colors = LocalErmColors.current; val label = highlight.kind.userFacingLabel(); Row(modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable( onClick = onOpen, role = Role.Button, onClickLabel = "Перейти к сообщению", ).clearAndSetSemantics { contentDescription = "$label, ${index + 1} из $count: ${highlight.text}"; role = Role.Button; onClick("Перейти к сообщению") { onOpen(); true } }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) { Box(modifier = Modifier.size(28.dp).background(colors.accentSoft.copy(alpha = 0.82f), RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) { Text(text = highlight.kind.symbol(), color = colors.onAccent, fontSize = 14.sp, lineHeight = 16.sp, fontWeight = FontWeight.Bold) }; Column(modifier = Modifier.weight(1f).padding(start = 10.dp, end = 4.dp), verticalArrangement = Arrangement.spacedBy(1.dp)) { Text(label, color = colors.accentForeground, fontSize = 10.sp, lineHeight = 13.sp, fontWeight = FontWeight.SemiBold); Text(highlight.text, color = colors.inkSoft, fontSize = 13.sp, lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }; Icon(Icons.Outlined.ChevronRight, null, modifier = Modifier.size(17.dp), tint = colors.inkMute) } }
