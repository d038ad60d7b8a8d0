/*
 * IOException signalling that the account session changed during an avatar operation.
 */
package com.fentatro.app.data.profile

import java.io.IOException

class ProfileAvatarSessionChangedException : IOException("Account session changed during avatar import")
