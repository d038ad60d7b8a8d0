/*
 * Lists the three states a brief chip can show, internal to this module.
 */
package com.fentatro.app.ui.chat

internal enum class BriefChipState { Active, Done, Pending }
