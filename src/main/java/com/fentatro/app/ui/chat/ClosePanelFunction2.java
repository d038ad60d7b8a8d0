/*
 * Packages closePanel as a Function0 object that can be handed around as a plain no-argument
 * action. The search text and mode flag are fixed values taken when the object is built, alongside
 * the focus manager, the keyboard controller and three State-wrapped callbacks. invoke forwards
 * these seven inputs in constructor order to ConversationNavigatorPanelKt and returns Unit.
 */
package com.fentatro.app.ui.chat;

import androidx.compose.runtime.State;
import androidx.compose.ui.focus.FocusManager;
import androidx.compose.ui.platform.SoftwareKeyboardController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Вторая ссылка на локальную функцию closePanel из ConversationNavigatorPanel.
 */
final class ClosePanelFunction2 extends FunctionReferenceImpl implements Function0<Unit> {
    private final String searchQuery;
    private final boolean searchMode;
    private final FocusManager focusManager;
    private final SoftwareKeyboardController keyboardController;
    private final State<? extends Function1<? super String, Unit>> currentOnSearchQueryChange;
    private final State<? extends Function1<? super Boolean, Unit>> currentOnSearchModeChange;
    /**
     * All three callback fields hold State wrappers, so the holder is what gets forwarded, not a
     * callback read at construction. closePanel can therefore see the holder's current callback
     * when it runs.
     */
    private final State<? extends Function0<Unit>> currentOnClose;

    ClosePanelFunction2(String searchQuery, boolean searchMode, FocusManager focusManager,
            SoftwareKeyboardController keyboardController,
            State<? extends Function1<? super String, Unit>> currentOnSearchQueryChange,
            State<? extends Function1<? super Boolean, Unit>> currentOnSearchModeChange,
            State<? extends Function0<Unit>> currentOnClose) {
        // Zero arity fits Function0. The name and descriptor identify closePanel for reflection
        // and equality checks only and play no part in the call itself.
        super(0, Intrinsics.Kotlin.class, "closePanel",
                "ConversationNavigatorPanel$closePanel(Ljava/lang/String;ZLandroidx/compose/ui/focus/FocusManager;Landroidx/compose/ui/platform/SoftwareKeyboardController;Landroidx/compose/runtime/State;Landroidx/compose/runtime/State;Landroidx/compose/runtime/State;)V",
                0);
        this.searchQuery = searchQuery;
        this.searchMode = searchMode;
        this.focusManager = focusManager;
        this.keyboardController = keyboardController;
        this.currentOnSearchQueryChange = currentOnSearchQueryChange;
        this.currentOnSearchModeChange = currentOnSearchModeChange;
        this.currentOnClose = currentOnClose;
    }

    @Override
    public Unit invoke() {
        ConversationNavigatorPanelKt.ConversationNavigatorPanel$closePanel(searchQuery, searchMode, focusManager,
                keyboardController, currentOnSearchQueryChange, currentOnSearchModeChange, currentOnClose);
        return Unit.INSTANCE;
    }
}
