/*
 * Acts as a no-argument callback that gates another callback on a flag fixed at construction.
 */
package com.example.myvpn.ui.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs onAction only when blocked is false.
 */
public final class ConditionalInvokeAction implements Function0 {
    public final boolean blocked;

    public final Function0 onAction;

    public ConditionalInvokeAction(boolean blocked, Function0 onAction) {
        this.blocked = blocked;
        this.onAction = onAction;
    }

    @Override
    public Object invoke() {
        // The result of onAction is dropped, and Unit.INSTANCE is returned whether or not onAction
        // ran.
        if (!this.blocked) {
            this.onAction.invoke();
        }
        return Unit.INSTANCE;
    }
}
