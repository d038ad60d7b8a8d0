package com.fentatro.app.data.news

import java.net.InetAddress

import okhttp3.Dns

// Refuses hosts that resolve to nothing or to any non-public address.
object PublicNewsArticleDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val resolved = Dns.SYSTEM.lookup(hostname)
        // Rejects the whole host if any address is not public, since a connection may use any of
        // them.
        if (resolved.isEmpty() || resolved.any { !isPublicNewsArticleAddress(it) }) {
            throw BlockedNewsArticleAddressException(hostname)
        }
        return resolved
    }
}
