/*
 * Confirmation levels NONE, SIMPLE and STRONG, with an UNKNOWN constant beside them.
 */
package com.fentatro.app.data.hub

enum class HubConfirm { NONE, SIMPLE, STRONG, UNKNOWN }
