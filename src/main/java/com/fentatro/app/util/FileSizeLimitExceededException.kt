package com.fentatro.app.util

import java.io.IOException

/**
 * Thrown when a picked file is larger than the upload cap, either by its reported size or while
 * its bytes are read.
 */
class FileSizeLimitExceededException : IOException()
