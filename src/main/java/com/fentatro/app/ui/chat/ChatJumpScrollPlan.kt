package com.fentatro.app.ui.chat

/** How a jump to a message should move from the current message list position. */
internal enum class ChatJumpScrollPlan {
    AlreadyVisible,
    NearbyAnimated,
    FarJumpThenLand,
    Direct,
    /**
     * Returned for a blank id or a null or negative index.
     */
    Unavailable,
}
