/*
 * Names the two chat feature kinds, Shield and Study.
 */
package com.fentatro.app.data.features

enum class ChatFeatureKind {
    Shield,
    Study,
}
