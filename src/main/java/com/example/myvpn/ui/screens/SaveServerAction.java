/*
 * Acts as a click handler that builds a VlessServer from ten form states and passes it to onSave.
 * The name, host and UUID must each be non-empty, the port text is parsed with a fallback of 443,
 * and the other fields are copied as they stand. If a required field is empty, nothing happens and
 * no error is set.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.MutableState;

import com.example.myvpn.data.model.VlessServer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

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

    /**
     * Each state is expected to hold a String; a null in the name, host or UUID state throws
     * NullPointerException at its length check.
     */
    public SaveServerAction(Function1 onSave, MutableState nameState, MutableState hostState, MutableState uuidState, MutableState portState, MutableState flowState, MutableState securityState, MutableState transportState, MutableState serverNameState, MutableState fingerprintState) {
        this.onSave = onSave;
        this.nameState = nameState;
        this.hostState = hostState;
        this.uuidState = uuidState;
        this.portState = portState;
        this.flowState = flowState;
        this.securityState = securityState;
        this.transportState = transportState;
        this.serverNameState = serverNameState;
        this.fingerprintState = fingerprintState;
    }

    @Override
    public Object invoke() {
        // The checks run in the order name, host, UUID and test only length, so a field holding
        // just spaces passes.
        if (((String) this.nameState.getValue()).length() > 0) {
            if (((String) this.hostState.getValue()).length() > 0) {
                if (((String) this.uuidState.getValue()).length() > 0) {
                    // Because toIntOrNull returns null for empty or non-numeric text, "8443"
                    // yields 8443 while "" or "80a" falls back to 443.
                    Integer num = StringsKt.toIntOrNull((String) this.portState.getValue());
                    // The leading 0L is the id Room assigns; the new server starts inactive with
                    // the default path and no WebSocket host.
                    this.onSave.invoke(new VlessServer(0L, (String) this.nameState.getValue(), (String) this.hostState.getValue(), num != null ? num.intValue() : 443, (String) this.uuidState.getValue(), (String) this.flowState.getValue(), (String) this.securityState.getValue(), (String) this.transportState.getValue(), (String) this.serverNameState.getValue(), (String) this.fingerprintState.getValue(), false, "/", null));
                }
            }
        }
        return Unit.INSTANCE;
    }
}
