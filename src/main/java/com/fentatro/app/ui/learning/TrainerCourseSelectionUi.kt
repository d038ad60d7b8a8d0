/*
 * The selected course is in one of three states: still loading, nothing to show, or ready with its
 * loaded detail.
 */
package com.fentatro.app.ui.learning

sealed interface TrainerCourseSelectionUi {
    data object Loading : TrainerCourseSelectionUi

    data object Missing : TrainerCourseSelectionUi

    data class Ready(
        val detail: TrainerCourseDetailUi,
    ) : TrainerCourseSelectionUi
}
