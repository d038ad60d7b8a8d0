/*
 * Supplies the content of each item in a lazy list of projects. For an index it reads the project
 * from items, builds five cached click callbacks and composes a ProjectCard with them. The Compose
 * runtime calls invoke with the item scope, the index, the composer and a changed bitmask. That
 * mask is completed from composer comparisons and decides whether the whole item is skipped. The
 * editing and deleteTarget states are shared with the code that builds this object and are passed
 * to the edit and delete actions.
 */
package com.fentatro.app.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.fentatro.app.data.projects.ProjectEntity

class ProjectItemContent(
    private val items: List<ProjectEntity>,
    private val onOpenProject: (String) -> Unit,
    private val viewModel: ProjectsViewModel,
    private val editing: MutableState<ProjectEntity?>,
    private val deleteTarget: MutableState<ProjectEntity?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

  override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty: Int = changed
    // Bits 0b0110 carry the scope's change state. When the caller left both clear, the composer is
    // asked: 0b0100 means changed and 0b0010 means the same as last time.
    if (dirty and 0b0110 == 0) {
      dirty = dirty or if (composer.changed(scope)) {
        0b0100
      } else {
        0b0010
      }
    }
    // The index uses the same scheme in bits 0b00110000: 0b00100000 means changed and 0b00010000
    // means unchanged.
    if (dirty and 0b00110000 == 0) {
      dirty = dirty or if (composer.changed(index)) {
        0b00100000
      } else {
        0b00010000
      }
    }
    // Skips only when scope and index are both marked unchanged, bit 0b10000000 is set, the lowest
    // bit is clear and the composer allows skipping. This method never sets 0b10000000 itself. So
    // with changed = 0 and nothing changed, dirty is 0b00010010, which masks to 0b00010010 rather
    // than 0b10010010, and the item is recomposed.
    if (dirty and 0b10010011 == 0b10010010 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // Index must lie within items, otherwise this throws IndexOutOfBoundsException.
      val project: ProjectEntity = items[index]
      // This group, closed after the card, holds the slots of the five cached callbacks. Their
      // cache calls must keep this order, because slots are matched by position.
      composer.startReplaceGroup(864040444)
      sourceInformation(composer, "C*139@6376L29,140@6440L21,141@6504L42,142@6584L37,143@6658L26,137@6287L419:ProjectScreens.kt#qzsicv")
      sourceInformationMarkerStart(composer, -1357598591, "CC(remember):ProjectScreens.kt#9igjgp")
      // Rebuilt only when onOpenProject or the project instance changes; otherwise the stored
      // callback is returned.
      val onOpen: () -> Unit = composer.cache(composer.changed(onOpenProject) or composer.changedInstance(project)) {
          OpenProjectAction(
              onOpenProject,
              project,
          )
      }
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1357596551, "CC(remember):ProjectScreens.kt#9igjgp")
      // Keyed only on project, since editing is fixed for the lifetime of this object.
      val onEdit: () -> Unit = composer.cache(composer.changedInstance(project)) {
          EditProjectAction(
              project,
              editing,
          )
      }
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1357594482, "CC(remember):ProjectScreens.kt#9igjgp")
      // This callback and the archive callback below are rebuilt whenever the view model or the
      // project changes.
      val onPanoramic: () -> Unit = composer.cache(composer.changedInstance(viewModel) or composer.changedInstance(project)) {
          ToggleProjectPinnedAction(
              viewModel,
              project,
          )
      }
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1357591927, "CC(remember):ProjectScreens.kt#9igjgp")
      val onArchive: () -> Unit = composer.cache(composer.changedInstance(viewModel) or composer.changedInstance(project)) {
          ArchiveProjectAction(
              viewModel,
              project,
          )
      }
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1357589570, "CC(remember):ProjectScreens.kt#9igjgp")
      // Like onEdit, this is keyed only on project, because deleteTarget is fixed per instance.
      val onDelete: () -> Unit = composer.cache(composer.changedInstance(project)) {
          DeleteProjectAction(
              project,
              deleteTarget,
          )
      }
      sourceInformationMarkerEnd(composer)
      // The card is composed through a composable lambda, which takes the composer directly.
      (composableLambdaInstance(864040445, true) @Composable {
          ProjectCard(project, onOpen, onEdit, onPanoramic, onArchive, onDelete)
      } as Function2<Composer, Int, Unit>).invoke(composer, 0)
      composer.endReplaceGroup()
      // Closes the trace section opened above, under the same tracing check.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
