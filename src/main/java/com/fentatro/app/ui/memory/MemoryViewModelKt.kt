package com.fentatro.app.ui.memory

import retrofit2.HttpException

// True when the error means the memory fact no longer exists.
fun Throwable.isMissingMemoryFact(): Boolean = (this as? HttpException)?.code() in setOf(404, 410) ||
    this is IllegalStateException && message == "Server returned no memory"
