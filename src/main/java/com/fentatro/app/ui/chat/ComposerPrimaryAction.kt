package com.fentatro.app.ui.chat

/** Чистая модель primary-action композера. */
internal enum class ComposerPrimaryAction { Voice, Send, Stop, Uploading }
