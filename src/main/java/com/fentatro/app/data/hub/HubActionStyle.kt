/*
 * Visual emphasis levels for a hub action: primary, secondary or destructive.
 */
package com.fentatro.app.data.hub

enum class HubActionStyle { PRIMARY, SECONDARY, DESTRUCTIVE }
