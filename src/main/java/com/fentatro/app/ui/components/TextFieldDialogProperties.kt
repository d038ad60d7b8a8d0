package com.fentatro.app.ui.components

import androidx.compose.ui.window.DialogProperties

/**
 * For dialogs that hold a text field. With the platform's default width the dialog window is
 * measured at two widths (seen under Robolectric, the host here), the field's text layout changes
 * between the two passes, and the dialog lays itself out again on every frame, so it never
 * settles. These dialogs size themselves instead.
 */
val TextFieldDialogProperties = DialogProperties(usePlatformDefaultWidth = false)
