package com.fentatro.app.data.memory

import java.io.IOException

/** Thrown when a private upload is not yet visible for cleanup. */
internal class PrivateUploadNotVisibleException :
    IOException("Private upload is not visible for cleanup yet")
