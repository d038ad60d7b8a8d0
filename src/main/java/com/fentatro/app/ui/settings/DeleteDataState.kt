/*
 * Only Error carries data; because the interface is sealed, a when over these four states needs no
 * else branch.
 */
package com.fentatro.app.ui.settings

/** Progress of the delete-data action. */
sealed interface DeleteDataState {
    data object Idle : DeleteDataState
    data object Loading : DeleteDataState
    data object Done : DeleteDataState
    data class Error(val message: String) : DeleteDataState
}
