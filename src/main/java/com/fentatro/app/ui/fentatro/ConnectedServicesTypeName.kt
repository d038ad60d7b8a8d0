/*
 * Function object that maps an integration type to its name property.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.agent.AgentIntegrationType

private object ConnectedServicesTypeName : (AgentIntegrationType) -> String {
    override fun invoke(type: AgentIntegrationType): String = type.name
}
