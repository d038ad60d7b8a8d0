/*
 * IOException signalling that the chosen file is not a readable image.
 */
package com.fentatro.app.data.profile

import java.io.IOException

class InvalidProfileAvatarException : IOException("Selected file is not a readable image")
