/*
 * Acts as a callback that writes one value, chosen by actionIndex, into a single Compose state: a
 * Boolean, one of six strings, a toggled Boolean, or a value set through
 * MainScreenKt.setBooleanState. The caller must pass a state whose value type suits the index.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StateSetterAction implements Function0 {
    public final int actionIndex;

    public final MutableState state;

    public StateSetterAction(MutableState state, int actionIndex) {
        this.actionIndex = actionIndex;
        this.state = state;
    }

    @Override
    public Object invoke() {
        MutableState mutableState = this.state;
        // Indexes 0 and 9 both write false, and index 1 writes true boxed as a Boolean.
        switch (this.actionIndex) {
            case 0:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 1:
                mutableState.setValue(true);
                return Unit.INSTANCE;
            case 2:
                mutableState.setValue("tcp");
                return Unit.INSTANCE;
            case 3:
                mutableState.setValue("grpc");
                return Unit.INSTANCE;
            case 4:
                mutableState.setValue("tls");
                return Unit.INSTANCE;
            case 5:
                mutableState.setValue("reality");
                return Unit.INSTANCE;
            case 6:
                mutableState.setValue("none");
                return Unit.INSTANCE;
            case 7:
                mutableState.setValue("ws");
                return Unit.INSTANCE;
            case 8:
                // This flips the current value, so true becomes false and false becomes true; a
                // null or non-Boolean value throws at the cast or the unboxing.
                mutableState.setValue(Boolean.valueOf(!((Boolean) mutableState.getValue()).booleanValue()));
                return Unit.INSTANCE;
            case 9:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 10:
                // Index 10 passes true here, while every index not matched above, including
                // negative ones, falls to the default and passes false.
                MainScreenKt.setBooleanState(mutableState, true);
                return Unit.INSTANCE;
            default:
                MainScreenKt.setBooleanState(mutableState, false);
                return Unit.INSTANCE;
        }
    }
}
