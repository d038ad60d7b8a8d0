package com.fentatro.app.data.profile

import java.io.IOException

/**
 * An avatar upload, deletion or profile reload that failed for a reason other than the session or
 * the image itself.
 */
class ProfileAvatarUploadException(cause: Throwable? = null) : IOException("Unable to update the profile avatar", cause)
