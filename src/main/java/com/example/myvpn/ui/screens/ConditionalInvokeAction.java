package com.example.myvpn.ui.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs onAction only when enabled is false, so the flag here acts as a block.
 */
public final class ConditionalInvokeAction implements Function0 {
    public final boolean enabled;

    public final Function0 onAction;

    public ConditionalInvokeAction(boolean z, Function0 function0) {
        this.enabled = z;
        this.onAction = function0;
    }

    @Override
    public Object invoke() {
        if (!this.enabled) {
            this.onAction.invoke();
        }
        return Unit.INSTANCE;
    }
}
