/*
 * Lists the icon kinds as a closed set of 32 constants, each identified by name and declaration
 * order.
 */
package com.fentatro.app.ui.components

/**
 * Constants carry no fields, so reordering them changes their ordinals and entries order.
 */
enum class FlowIconKind {
    Account,
    Alert,
    ArrowUp,
    Book,
    Brief,
    Calendar,
    Cart,
    Chat,
    Check,
    Computer,
    Database,
    Globe,
    HeartPulse,
    Incognito,
    Key,
    Logout,
    Mail,
    Memory,
    Mic,
    Notifications,
    Palette,
    Paperclip,
    Plane,
    Search,
    Settings,
    Shield,
    Sidebar,
    Stop,
    Trash,
    VoiceWave,
    Weather,
    WifiOff
}
