/*
 * Exposes navigateToMessage as a Function1 that accepts a message id string. The focus manager,
 * keyboard controller and navigation callback are captured once when the object is built. Each
 * call to invoke forwards them to ConversationNavigatorPanelKt, with the incoming id placed last,
 * and returns Unit.
 */
package com.fentatro.app.ui.chat;

import androidx.compose.ui.focus.FocusManager;
import androidx.compose.ui.platform.SoftwareKeyboardController;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Вторая ссылка на локальную функцию navigateToMessage из ConversationNavigatorPanel.
 */
final class NavigateToMessageFunction2 extends FunctionReferenceImpl implements Function1<String, Unit> {
    private final FocusManager focusManager;
    private final SoftwareKeyboardController keyboardController;
    /**
     * Unlike State-wrapped callbacks, this plain function reference is fixed for the object's
     * lifetime, so a later change to the caller's lambda is not seen here.
     */
    private final Function1<? super String, Unit> onNavigateToMessage;

    NavigateToMessageFunction2(FocusManager focusManager, SoftwareKeyboardController keyboardController,
            Function1<? super String, Unit> onNavigateToMessage) {
        // One-argument arity lines up with Function1 and with invoke taking a single String.
        super(1, Intrinsics.Kotlin.class, "navigateToMessage",
                "ConversationNavigatorPanel$navigateToMessage(Landroidx/compose/ui/focus/FocusManager;Landroidx/compose/ui/platform/SoftwareKeyboardController;Lkotlin/jvm/functions/Function1;Ljava/lang/String;)V",
                0);
        this.focusManager = focusManager;
        this.keyboardController = keyboardController;
        this.onNavigateToMessage = onNavigateToMessage;
    }

    @Override
    public Unit invoke(String messageId) {
        ConversationNavigatorPanelKt.ConversationNavigatorPanel$navigateToMessage(focusManager, keyboardController,
                onNavigateToMessage, messageId);
        return Unit.INSTANCE;
    }
}
