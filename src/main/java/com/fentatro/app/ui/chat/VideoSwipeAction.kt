package com.fentatro.app.ui.chat

enum class VideoSwipeAction {
    None,
    Previous,
    Next
}
