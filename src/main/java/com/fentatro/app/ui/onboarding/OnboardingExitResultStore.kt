package com.fentatro.app.ui.onboarding

import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Two-phase handoff for onboarding's one-time exit.
 *
 * `stage` records the intended plan without making it consumable. `publish` records it and exposes
 * it as ready. Both phases are kept in SavedStateHandle, and staging clears the ready flag.
 */
class OnboardingExitResultStore(
    private val savedStateHandle: SavedStateHandle
) {
    /**
     * Seeded from saved state, so a plan published before the process was recreated is visible at
     * once. A staged plan stays hidden.
     */
    private val _readyPlan = MutableStateFlow(restoredReadyPlan())
    val readyPlan: StateFlow<OnboardingExitBackStackPlan?> = _readyPlan.asStateFlow()

    /** Persist a computed plan without making it visible to the graph. */
    fun stage(plan: OnboardingExitBackStackPlan) {
        savePlan(plan)
        savedStateHandle[EXIT_READY_KEY] = false
        // This also hides any plan published earlier, until it is promoted or published again.
        _readyPlan.value = null
    }

    /** Persist the plan and expose it as ready. */
    fun publish(plan: OnboardingExitBackStackPlan) {
        savePlan(plan)
        savedStateHandle[EXIT_READY_KEY] = true
        _readyPlan.value = plan
    }

    /**
     * Returns the ready plan, or marks the saved plan as ready and returns it.
     */
    fun promoteStaged(): OnboardingExitBackStackPlan? = _readyPlan.value ?: restoredPlan()?.also { plan ->
        savedStateHandle[EXIT_READY_KEY] = true
        // If no main route is saved, this returns null and the ready flag is left unchanged.
        _readyPlan.value = plan
    }

    /**
     * Clear only when the consumer applied the exact currently-ready plan.
     */
    fun acknowledgeApplied(plan: OnboardingExitBackStackPlan): Boolean {
        // A plan that differs from the current ready one is refused, and all saved state is kept.
        if (_readyPlan.value != plan) return false
        clear()
        return true
    }

    /**
     * After this, neither readyPlan nor promoteStaged yields a plan.
     */
    fun clear() {
        _readyPlan.value = null
        savedStateHandle.remove<Any?>(EXIT_READY_KEY)
        savedStateHandle.remove<Any?>(EXIT_MAIN_ROUTE_KEY)
        savedStateHandle.remove<Any?>(EXIT_DETAIL_PATH_KEY)
        savedStateHandle.remove<Any?>(EXIT_DETAIL_PARAMETERS_KEY)
    }

    private fun savePlan(plan: OnboardingExitBackStackPlan) {
        savedStateHandle[EXIT_MAIN_ROUTE_KEY] = plan.mainRoute
        // The key is removed when there is no detail route, so an earlier plan's path cannot be
        // restored with a new main route.
        plan.detailRoute?.path?.let { savedStateHandle[EXIT_DETAIL_PATH_KEY] = it }
            ?: savedStateHandle.remove<Any?>(EXIT_DETAIL_PATH_KEY)
        // Null parameters remove the key, while an empty map is saved as an empty array.
        flattenOnboardingExitParameters(plan.detailRoute?.parameters)
            ?.let { savedStateHandle[EXIT_DETAIL_PARAMETERS_KEY] = it }
            ?: savedStateHandle.remove<Any?>(EXIT_DETAIL_PARAMETERS_KEY)
    }

    private fun restoredReadyPlan(): OnboardingExitBackStackPlan? {
        // A restored staged-but-not-ready plan must remain invisible; only the ready flag makes
        // the plan actionable.
        if (savedStateHandle.get<Boolean>(EXIT_READY_KEY) != true) return null
        return restoredPlan()
    }

    private fun restoredPlan(): OnboardingExitBackStackPlan? = restoreOnboardingExitBackStackPlan(
        mainRoute = savedStateHandle.get<String>(EXIT_MAIN_ROUTE_KEY),
        detailPath = savedStateHandle.get<String>(EXIT_DETAIL_PATH_KEY),
        detailParameters = savedStateHandle.get<Array<String>>(EXIT_DETAIL_PARAMETERS_KEY)
    )

    private companion object {
        const val EXIT_READY_KEY = "onboarding_exit_ready"
        const val EXIT_MAIN_ROUTE_KEY = "onboarding_exit_main_route"
        const val EXIT_DETAIL_PATH_KEY = "onboarding_exit_detail_path"
        const val EXIT_DETAIL_PARAMETERS_KEY = "onboarding_exit_detail_parameters"
    }
}
