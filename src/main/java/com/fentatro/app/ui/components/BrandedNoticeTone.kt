/*
 * Four tones a branded notice can take: Info, Success, Warning, Error.
 */
package com.fentatro.app.ui.components

enum class BrandedNoticeTone {
    Info,
    Success,
    Warning,
    Error,
}
