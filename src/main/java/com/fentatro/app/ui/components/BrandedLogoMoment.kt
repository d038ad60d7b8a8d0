/*
 * Lists branded logo moments, with AuthenticationSuccess as its sole value.
 */
package com.fentatro.app.ui.components

enum class BrandedLogoMoment {
    AuthenticationSuccess,
}
