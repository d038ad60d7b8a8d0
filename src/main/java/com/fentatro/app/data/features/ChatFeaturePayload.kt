/*
 * Sealed payload types for chat features, each fixing its own kind, so a when over payloads needs
 * no else branch.
 */
package com.fentatro.app.data.features

sealed interface ChatFeaturePayload {
    val kind: ChatFeatureKind

    data class Shield(val report: ShieldReport) : ChatFeaturePayload {
        override val kind = ChatFeatureKind.Shield
    }

    data class Study(
        val course: GeneratedStudyCourse,
        val originKey: String,
    ) : ChatFeaturePayload {
        override val kind = ChatFeatureKind.Study
    }
}
