/*
 * Holds app build and device details; as a data class, it compares by value.
 */
package com.fentatro.app.ui.settings

data class DiagnosticsEnvironment(
    val appVersion: String,
    val versionCode: Int,
    val buildType: String,
    val androidRelease: String,
    val apiLevel: Int,
    val manufacturer: String,
    val model: String,
)
