package com.fentatro.app.data.memory

import java.io.File

/** Identifies one private memory upload and its output directory. */
class PrivateMemoryUploadTicket(
    internal val operationId: String,
    internal val accountHash: String,
    internal val stagingFileId: String,
    internal val leaseId: String,
    internal val privateSession: Boolean,
    val outputDirectory: File,
)
