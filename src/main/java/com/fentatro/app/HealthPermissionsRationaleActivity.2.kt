/*
 * Renders a scrollable explanation of why the app asks for read-only Health Connect access. It
 * shows a heading and intro, four titled cards built by RationaleBlock, a link to the privacy
 * policy and a full-width button that hands control back through onContinue. Both composables read
 * the palette from LocalErmColors, so the cards match the screen's theme. The screen keeps no
 * state except its scroll position, and the caller decides what follows a tap on the button.
 */
package com.fentatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.neumorphicLift

/**
 * The only way this screen leads anywhere in the app is onContinue; the link button leaves the app
 * through the platform URI handler.
 */
@Composable
fun HealthPermissionsRationaleScreen(
    onContinue: () -> Unit,
) {
    val colors = LocalErmColors.current
    val uriHandler = LocalUriHandler.current

    // Modifier order matters here: background comes first, so the colour fills behind the system
    // bars; the insets come before verticalScroll, so content scrolls between the bars; the 24.dp
    // padding comes last, so it lies inside the scrolled content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Данные здоровья",
            color = colors.ink,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = "Ермолай запрашивает доступ только для чтения данных Health Connect.",
            color = colors.inkSoft,
            fontSize = 16.sp,
            lineHeight = 22.sp,
        )

        // The cards cover, in order, which metrics are read, why they are needed, that aggregates
        // are synced to servers, and how to revoke access.
        RationaleBlock(
            title = "Какие данные используются",
            body = "Сон, шаги, пульс, активные калории, дистанция и тренировки.",
        )
        RationaleBlock(
            title = "Зачем нужен доступ",
            body = "Чтобы показывать сводку здоровья, учитывать активность в персональных подсказках и формировать отчёты.",
        )
        RationaleBlock(
            title = "Как передаются данные",
            body = "Агрегаты разрешённых показателей — например, длительность сна, шаги, пульс, активные калории, дистанция и сведения о тренировках — синхронизируются с серверами Ермолая для ответов в чате и персональных сводок.",
        )
        RationaleBlock(
            title = "Как управлять доступом",
            body = "Разрешения можно изменить или отозвать в Health Connect в любой момент. Без разрешения Ермолай не читает и не синхронизирует эти данные.",
        )

        TextButton(
            onClick = {
                // Failures to open the link (e.g. no browser) are ignored
                runCatching { uriHandler.openUri("https://app.example/privacy/") }
            },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletons.HealthPermissionsRationaleActivityKt.privacyPolicyLabel,
        )
        // onContinue is passed straight through, so every tap calls it, including quick repeated
        // taps.
        Button(
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.primary,
                contentColor = colors.onPrimary,
            ),
            content = ComposableSingletons.HealthPermissionsRationaleActivityKt.gotItLabel,
        )
    }
}

@Composable
private fun RationaleBlock(title: String, body: String) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(16.dp)
    // neumorphicLift gets the same shape as the background, so the lift and the card fill share
    // one outline; padding comes after the background, so the 16.dp inset sits inside the coloured
    // card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .neumorphicLift(shape, 6.dp)
            .background(colors.card, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The bold 16.sp title and the lighter 14.sp body keep each heading above its text, spaced
        // 8.dp apart.
        Text(text = title, color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(text = body, color = colors.inkSoft, fontSize = 14.sp, lineHeight = 20.sp)
    }
}
