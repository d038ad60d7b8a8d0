/*
 * Four recovery choices for a missing document, ranging from retrying to failing.
 */
package com.fentatro.app.ui.chat

enum class MissingDocumentRecoveryAction {
    RetrySameId,
    RetryInline,
    Reupload,
    Fail
}
