package com.fentatro.app.ui.chat

import org.junit.Assert.assertEquals
import org.junit.Test

/** A reply's map link is taken out of its text as an action, and the text around it stays as written. */
class ChatActionLinksTest {
    @Test
    fun mapLinkBecomesAnActionAndTheTextStaysReadable() {
        val extraction = extractChatActionLinks("Советую [Кофейня Зерно](https://google.com/maps/place/Zerno) рядом с домом.")

        val link = extraction.links.single()
        assertEquals(ChatActionLinkKind.MapPlace, link.kind)
        assertEquals("Кофейня Зерно", link.title)
        assertEquals("Советую  рядом с домом.", extraction.markdown)
    }
}
