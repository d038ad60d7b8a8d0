package com.fentatro.app.ui.chat

/** Moves the item at [heroIndex] to the front, keeping the other items in order. */
internal fun <T> List<T>.withHeroFirst(heroIndex: Int): List<T> {
    // Returns this same list when there is nothing to move. Example: [a, b, c] with heroIndex 2
    // gives [c, a, b].
    if (size < 2 || heroIndex !in indices || heroIndex == 0) return this
    return buildList(size) {
        add(this@withHeroFirst[heroIndex])
        this@withHeroFirst.forEachIndexed { index, item -> if (index != heroIndex) add(item) }
    }
}
