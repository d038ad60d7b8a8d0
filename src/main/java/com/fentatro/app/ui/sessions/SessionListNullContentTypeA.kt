/*
 * Returns null for every session, so all rows share one content type.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.domain.models.ChatSession

internal object SessionListNullContentTypeA : (ChatSession) -> Any? {
    override fun invoke(item: ChatSession): Any? = null
}
