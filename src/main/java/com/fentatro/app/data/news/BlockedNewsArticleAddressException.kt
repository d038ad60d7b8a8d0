/*
 * Wraps a rejected hostname in an UnknownHostException, so host-lookup failure handlers also catch
 * it.
 */
package com.fentatro.app.data.news

import java.net.UnknownHostException

class BlockedNewsArticleAddressException(
    hostname: String,
) : UnknownHostException("Blocked non-public article host: $hostname")
