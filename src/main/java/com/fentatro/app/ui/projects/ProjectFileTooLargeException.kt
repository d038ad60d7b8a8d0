/*
 * Unchecked IllegalArgumentException subtype built with no message or cause, so only its type
 * tells it apart.
 */
package com.fentatro.app.ui.projects

internal class ProjectFileTooLargeException : IllegalArgumentException()
