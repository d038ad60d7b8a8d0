/*
 * Packages a call to exitSearch as a zero-argument Kotlin function object. It captures the focus
 * manager, the keyboard controller and two State-wrapped callbacks, one for the search text and
 * one for the search flag. Each invoke hands all four to ConversationNavigatorPanelKt in that
 * order before returning Unit.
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
 * Ссылка на локальную функцию exitSearch из ConversationNavigatorPanel.
 */
final class ExitSearchFunction extends FunctionReferenceImpl implements Function0<Unit> {
    private final FocusManager focusManager;
    private final SoftwareKeyboardController keyboardController;
    /**
     * These stay as State holders, not unwrapped lambdas, so exitSearch receives the holder and
     * can read whatever callback it holds when the function runs.
     */
    private final State<? extends Function1<? super String, Unit>> currentOnSearchQueryChange;
    private final State<? extends Function1<? super Boolean, Unit>> currentOnSearchModeChange;

    ExitSearchFunction(FocusManager focusManager, SoftwareKeyboardController keyboardController,
            State<? extends Function1<? super String, Unit>> currentOnSearchQueryChange,
            State<? extends Function1<? super Boolean, Unit>> currentOnSearchModeChange) {
        // Arity 0 fits Function0. The name and signature identify the target for reflection and
        // equality only.
        super(0, Intrinsics.Kotlin.class, "exitSearch",
                "ConversationNavigatorPanel$exitSearch(Landroidx/compose/ui/focus/FocusManager;Landroidx/compose/ui/platform/SoftwareKeyboardController;Landroidx/compose/runtime/State;Landroidx/compose/runtime/State;)V",
                0);
        this.focusManager = focusManager;
        this.keyboardController = keyboardController;
        this.currentOnSearchQueryChange = currentOnSearchQueryChange;
        this.currentOnSearchModeChange = currentOnSearchModeChange;
    }

    @Override
    public Unit invoke() {
        ConversationNavigatorPanelKt.ConversationNavigatorPanel$exitSearch(focusManager, keyboardController,
                currentOnSearchQueryChange, currentOnSearchModeChange);
        return Unit.INSTANCE;
    }
}
