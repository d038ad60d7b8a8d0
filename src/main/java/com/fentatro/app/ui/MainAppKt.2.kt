/*
 * Holds the main-screen gating and routing helpers: a deactivated-account screen, readiness
 * predicates, main tab selection, and the encoding of an agent chat context into a "chat/new"
 * route plus the decoders that read its list fields back. The user counts as ready when there is a
 * non-blank token and onboarding is completed (isAuthenticatedAppReady). Badge refresh, deferred
 * actions and onboarding exit all call that predicate, so changing it changes all three.
 * agentChatRoute writes related data as key=value lines and actions as plain lines, which are the
 * formats the two decoders parse.
 */
package com.fentatro.app.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.agent.discussionVisibleText
import com.fentatro.app.ui.chat.limitChatInput
import com.fentatro.app.ui.onboarding.OnboardingExitBackStackPlan
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * A full-screen notice whose only action is the logout button; every color is read from
 * LocalErmColors.
 */
@Composable
internal fun DeactivatedScreen(onLogout: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(LocalErmColors.current.bg).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Доступ деактивирован. Обратитесь к интернет-провайдеру.", color = LocalErmColors.current.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(24.dp))
        Button(onClick = onLogout, modifier = Modifier.fillMaxWidth().height(52.dp), colors = ButtonDefaults.buttonColors(
            containerColor = LocalErmColors.current.primary, contentColor = LocalErmColors.current.onPrimary
        )) { Text("← Выйти") }
    }
}

fun shouldRefreshReportBadge(token: String?, onboardingCompleted: Boolean): Boolean =
    isAuthenticatedAppReady(token, onboardingCompleted)

/**
 * A valid restored tab wins over the requested one, and "chat" is the fallback. For example,
 * requested "more" with restored "stats" gives "more", and two invalid values give "chat". orEmpty
 * only satisfies the nullable type, since null never passes the set check.
 */
fun resolveMainTab(requestedTab: String, restoredTab: String?): String {
    val validTabs = setOf("fentatro", "chat", "more")
    return when {
        restoredTab in validTabs -> restoredTab.orEmpty()
        requestedTab in validTabs -> requestedTab
        else -> "chat"
    }
}

/**
 * With preferChat the restored tab is ignored, so only the requested tab, or "chat", decides.
 */
fun resolveInitialMainTab(
    requestedTab: String,
    restoredTab: String?,
    preferChat: Boolean,
): String = if (preferChat) resolveMainTab(requestedTab, null) else resolveMainTab(requestedTab, restoredTab)

fun isAuthenticatedAppReady(token: String?, onboardingCompleted: Boolean): Boolean =
    !token.isNullOrBlank() && onboardingCompleted

/**
 * A null route means nothing is known to be shown yet, so this stays false until a route other
 * than onboarding or deactivated is current.
 */
fun isDeferredAppActionReady(token: String?, onboardingCompleted: Boolean, currentRoute: String?): Boolean =
    isAuthenticatedAppReady(token, onboardingCompleted) && currentRoute != null && currentRoute != "onboarding" && currentRoute != "deactivated"

/**
 * True only while the onboarding route is still current, so the exit runs once before the route
 * changes.
 */
fun shouldExitOnboarding(
    requested: Boolean,
    token: String?,
    onboardingCompleted: Boolean,
    currentRoute: String?,
): Boolean =
    requested && currentRoute == "onboarding" && isAuthenticatedAppReady(token, onboardingCompleted)

/**
 * The request is cleared only after a known non-onboarding route appears; a null route keeps it
 * pending.
 */
fun shouldClearOnboardingExitRequest(requested: Boolean, currentRoute: String?): Boolean =
    requested && currentRoute != null && currentRoute != "onboarding"

/**
 * Pending intents override the requested plan in this order: new or open chat, then morning brief,
 * then notifications. The requested plan is used only when none of them is pending.
 */
fun resolveOnboardingExitPlan(
    requested: OnboardingExitBackStackPlan,
    hasPendingStartNewChat: Boolean,
    hasPendingOpenChat: Boolean,
    pendingMorningBrief: Boolean,
    pendingOpenNotifications: Boolean,
): OnboardingExitBackStackPlan = when {
    hasPendingStartNewChat || hasPendingOpenChat -> OnboardingExitBackStackPlan("main/chat")
    pendingMorningBrief -> OnboardingExitBackStackPlan("main/fentatro")
    pendingOpenNotifications -> OnboardingExitBackStackPlan("main/chat")
    else -> requested
}

fun agentDiscussionVisibleText(context: AgentChatContext): String = context.discussionVisibleText()

/**
 * encode is a parameter so Uri.encode can be replaced. Every text field is encoded, but webSearch
 * is appended raw as "true" or "false".
 */
fun agentChatRoute(context: AgentChatContext, encode: (String) -> String = { Uri.encode(it) }): String {
    val relatedData = context.relatedData.entries.joinToString("\n") { "${it.key}=${it.value}" }
    val suggestedActions = context.suggestedActions.joinToString("\n")
    val visibleText = agentDiscussionVisibleText(context)
    val startPrompt = limitChatInput(context.startPrompt)

    return buildString {
        append("chat/new")
        append("?visible=")
        append(encode(visibleText))
        append("&prompt=")
        append(encode(startPrompt))
        append("&agentEvent=")
        append(encode(context.eventId))
        append("&agentSource=")
        append(encode(context.source.name))
        append("&agentType=")
        append(encode(context.type.name))
        append("&agentTitle=")
        append(encode(context.title))
        append("&agentSummary=")
        append(encode(context.summary))
        append("&agentData=")
        append(encode(relatedData))
        append("&agentActions=")
        append(encode(suggestedActions))
        append("&webSearch=")
        append(context.webSearchEnabled)
    }
}

// Lines without a non-empty key before the first '=' are skipped.
fun decodeAgentRelatedData(value: String?): Map<String, String> =
    value.orEmpty().lineSequence().mapNotNull { line ->
        val separator = line.indexOf('=')
        // The split is at the first '=', so "a=b=c" gives "a" to "b=c". With duplicate keys toMap
        // keeps the last value.
        if (separator <= 0) return@mapNotNull null
        line.substring(0, separator) to line.substring(separator + 1)
    }.toMap()

/**
 * Each line is trimmed, and lines that end up empty are dropped, so spacing around actions is not
 * kept.
 */
fun decodeAgentActions(value: String?): List<String> =
    value.orEmpty().lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toList()
