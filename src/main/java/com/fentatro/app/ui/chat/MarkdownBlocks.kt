package com.fentatro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors
import kotlin.math.E
import kotlin.math.PI

/**
 * Splits a message into text, fenced code, plot and pipe-table blocks. Plot fences that
 * parseMathPlotSpec rejects stay code blocks.
 */
fun parseMarkdownBlocks(markdown: String): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    val text = StringBuilder()
    fun flushText() {
        if (text.isNotBlank()) blocks += MarkdownBlock.Text(text.toString().trim('\n'))
        text.setLength(0)
    }
    val lines = markdown.lines()
    var index = 0
    while (index < lines.size) {
        val line = lines[index]
        val trimmed = line.trimStart()
        if (trimmed.startsWith("```")) {
            val declared = trimmed.removePrefix("```").trim().takeIf { it.isNotEmpty() }
            val body = mutableListOf<String>()
            index += 1
            while (index < lines.size && !lines[index].trimStart().startsWith("```")) {
                body += lines[index]
                index += 1
            }
            // The closing fence is skipped; an unclosed fence runs to the end of the message.
            index += 1
            flushText()
            val code = body.joinToString("\n")
            val plot = parseMathPlotSpec(declared, code)
            blocks += if (plot != null) {
                MarkdownBlock.Plot(plot)
            } else {
                MarkdownBlock.Code(code, declared, CodeLanguage(declared?.lowercase() ?: "text"))
            }
            continue
        }
        val separator = lines.getOrNull(index + 1)
        if (trimmed.startsWith("|") && separator != null && isTableSeparator(separator)) {
            val headers = tableCells(line)
            val alignments = tableCells(separator).map { cell ->
                val spec = cell.trim()
                when {
                    spec.startsWith(":") && spec.endsWith(":") -> MarkdownTableAlignment.Center
                    spec.endsWith(":") -> MarkdownTableAlignment.End
                    else -> MarkdownTableAlignment.Start
                }
            }
            val rows = mutableListOf<List<String>>()
            index += 2
            while (index < lines.size && lines[index].trimStart().startsWith("|")) {
                rows += tableCells(lines[index])
                index += 1
            }
            flushText()
            blocks += MarkdownBlock.Table(headers, rows, alignments)
            continue
        }
        text.append(line).append('\n')
        index += 1
    }
    flushText()
    return blocks
}

private fun isTableSeparator(line: String): Boolean {
    val cells = tableCells(line)
    return cells.isNotEmpty() && cells.all { cell -> cell.trim().matches(Regex(":?-{3,}:?")) }
}

private fun tableCells(line: String): List<String> =
    line.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim() }

/**
 * Rewrites the LaTeX delimiters \( \) and \[ \] into the $$ form that the markdown renderer reads.
 */
fun normalizeMathMarkdown(markdown: String): String =
    markdown
        .replace("\\[", "$$")
        .replace("\\]", "$$")
        .replace("\\(", "$$")
        .replace("\\)", "$$")

/**
 * A code block with its declared language above the monospace text.
 */
@Composable
fun CodeBlockCard(block: MarkdownBlock.Code) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, shape)
            .border(1.dp, colors.line, shape)
            .padding(12.dp),
    ) {
        block.declaredLanguage?.let { language ->
            Text(language, color = colors.inkMute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        SelectionContainer(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            Text(
                text = block.code,
                color = colors.ink,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * A pipe table; rows shorter than the header get empty cells.
 */
@Composable
fun MarkdownTableCard(block: MarkdownBlock.Table) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, colors.line, shape)
            .horizontalScroll(rememberScrollState())
            .padding(8.dp),
    ) {
        (listOf(block.headers) + block.rows).forEachIndexed { rowIndex, row ->
            Row {
                block.headers.indices.forEach { column ->
                    Text(
                        text = row.getOrNull(column).orEmpty(),
                        modifier = Modifier
                            .widthIn(min = 72.dp, max = 220.dp)
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        color = if (rowIndex == 0) colors.ink else colors.inkSoft,
                        fontSize = 13.sp,
                        fontWeight = if (rowIndex == 0) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = when (block.alignments.getOrNull(column)) {
                            MarkdownTableAlignment.Center -> TextAlign.Center
                            MarkdownTableAlignment.End -> TextAlign.End
                            else -> TextAlign.Start
                        },
                    )
                }
            }
        }
    }
}

/**
 * One sample of a plotted function.
 */
data class PlotPoint(val x: Double, val y: Double)

/**
 * Recursive-descent evaluator for plot expressions: + - * / ^, unary minus, parentheses, x, pi, e
 * and the functions sin, cos, tan, sqrt, exp, ln, log, abs. Throws on anything else.
 */
class MathExpressionParser(expression: String, private val x: Double) {
    private val source = expression.replace(" ", "").lowercase()
    private var position = 0

    fun parse(): Double {
        val value = parseSum()
        require(position == source.length) { "Unexpected '${source[position]}'" }
        return value
    }

    private fun parseSum(): Double {
        var value = parseProduct()
        while (position < source.length) {
            when (source[position]) {
                '+' -> { position += 1; value += parseProduct() }
                '-' -> { position += 1; value -= parseProduct() }
                else -> return value
            }
        }
        return value
    }

    private fun parseProduct(): Double {
        var value = parseUnary()
        while (position < source.length) {
            when (source[position]) {
                '*' -> { position += 1; value *= parseUnary() }
                '/' -> { position += 1; value /= parseUnary() }
                else -> return value
            }
        }
        return value
    }

    private fun parseUnary(): Double = when (source.getOrNull(position)) {
        '-' -> { position += 1; -parseUnary() }
        '+' -> { position += 1; parseUnary() }
        else -> parsePower()
    }

    private fun parsePower(): Double {
        val base = parseAtom()
        if (source.getOrNull(position) == '^') {
            position += 1
            return Math.pow(base, parseUnary())
        }
        return base
    }

    private fun parseAtom(): Double {
        val char = source.getOrNull(position) ?: error("Unexpected end")
        if (char == '(') {
            position += 1
            val value = parseSum()
            require(source.getOrNull(position) == ')') { "Missing ')'" }
            position += 1
            return value
        }
        if (char.isDigit() || char == '.') {
            val start = position
            while (position < source.length && (source[position].isDigit() || source[position] == '.')) position += 1
            return source.substring(start, position).toDouble()
        }
        if (char.isLetter()) {
            val start = position
            while (position < source.length && source[position].isLetter()) position += 1
            return when (val name = source.substring(start, position)) {
                "x" -> x
                "pi" -> PI
                "e" -> E
                else -> {
                    val argument = parseAtom()
                    when (name) {
                        "sin" -> Math.sin(argument)
                        "cos" -> Math.cos(argument)
                        "tan" -> Math.tan(argument)
                        "sqrt" -> Math.sqrt(argument)
                        "exp" -> Math.exp(argument)
                        "ln" -> Math.log(argument)
                        "log" -> Math.log10(argument)
                        "abs" -> Math.abs(argument)
                        else -> error("Unknown function $name")
                    }
                }
            }
        }
        error("Unexpected '$char'")
    }
}
