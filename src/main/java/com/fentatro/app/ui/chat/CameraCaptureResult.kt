/*
 * Attaches a non-blank pending URI only on success; the pending URI is cleared in every case.
 */
package com.fentatro.app.ui.chat

fun resolveCameraCaptureResult(
    pendingUri: String?,
    success: Boolean
): CameraCaptureResolution {
    val normalizedPendingUri = pendingUri?.takeIf(String::isNotBlank)
    return CameraCaptureResolution(
        uriToAttach = normalizedPendingUri?.takeIf { success },
        pendingUriAfterResult = null
    )
}
