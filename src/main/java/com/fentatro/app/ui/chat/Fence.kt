/*
 * Holds a fence's marker character, its length and optional info text.
 */
package com.fentatro.app.ui.chat

private data class Fence(val marker: Char, val length: Int, val info: String?)
