package com.example.myvpn.ui.screens;

import androidx.compose.runtime.MutableState;

import com.example.myvpn.data.model.VlessServer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Builds a VlessServer from the form fields and hands it to onSave; if validation fails it does
 * nothing at all, with no error shown.
 */
public final class SaveServerAction implements Function0 {
    public final Function1 onSave;

    public final MutableState nameState;

    public final MutableState hostState;

    public final MutableState uuidState;

    public final MutableState portState;

    public final MutableState flowState;

    public final MutableState securityState;

    public final MutableState transportState;

    public final MutableState serverNameState;

    public final MutableState fingerprintState;

    public SaveServerAction(Function1 function1, MutableState mutableState, MutableState mutableState2, MutableState mutableState3, MutableState mutableState4, MutableState mutableState5, MutableState mutableState6, MutableState mutableState7, MutableState mutableState8, MutableState mutableState9) {
        this.onSave = function1;
        this.nameState = mutableState;
        this.hostState = mutableState2;
        this.uuidState = mutableState3;
        this.portState = mutableState4;
        this.flowState = mutableState5;
        this.securityState = mutableState6;
        this.transportState = mutableState7;
        this.serverNameState = mutableState8;
        this.fingerprintState = mutableState9;
    }

    @Override
    public Object invoke() {
        MutableState mutableState = this.nameState;
        // Name, host and uuid must all be non-empty. Whitespace-only text passes this check,
        // because only the length is tested.
        if (((String) mutableState.getValue()).length() > 0) {
            MutableState mutableState2 = this.hostState;
            if (((String) mutableState2.getValue()).length() > 0) {
                MutableState mutableState3 = this.uuidState;
                if (((String) mutableState3.getValue()).length() > 0) {
                    // A port that does not parse as an Int, such as empty text, "abc" or a value
                    // beyond Int range, falls back to 443.
                    Integer num = StringsKt.toIntOrNull((String) this.portState.getValue());
                    // The leading 0L is the id Room assigns; the new server starts inactive with
                    // the default path and no WebSocket host.
                    this.onSave.invoke(new VlessServer(0L, (String) mutableState.getValue(), (String) mutableState2.getValue(), num != null ? num.intValue() : 443, (String) mutableState3.getValue(), (String) this.flowState.getValue(), (String) this.securityState.getValue(), (String) this.transportState.getValue(), (String) this.serverNameState.getValue(), (String) this.fingerprintState.getValue(), false, "/", null));
                }
            }
        }
        return Unit.INSTANCE;
    }
}
