/*
 * Orders shared chat links newest first by createdAt.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.domain.models.SharedChatLink

private class SharedChatLinkCreatedAtDescending : Comparator<SharedChatLink> {

    /**
     * Arguments are swapped for descending order; a missing createdAt counts as Long.MIN_VALUE, so
     * createdAt 5, null, 9 sorts as 9, 5, null.
     */
    override fun compare(left: SharedChatLink, right: SharedChatLink): Int =
        compareValues(right.createdAt ?: Long.MIN_VALUE, left.createdAt ?: Long.MIN_VALUE)
}
