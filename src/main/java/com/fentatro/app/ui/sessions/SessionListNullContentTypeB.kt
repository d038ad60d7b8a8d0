/*
 * Content-type function giving each session null, putting all rows in one type.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.domain.models.ChatSession

internal object SessionListNullContentTypeB : (ChatSession) -> Any? {
    override fun invoke(item: ChatSession): Any? = null
}
