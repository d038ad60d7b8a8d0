/*
 * Outcome of a camera capture: URI to attach, if any, and pending URI left afterwards.
 */
package com.fentatro.app.ui.chat

data class CameraCaptureResolution(
    val uriToAttach: String?,
    val pendingUriAfterResult: String?
)
