/*
 * Acts as a callback with three behaviours chosen by actionIndex: 0 and 1 reset groups of Compose
 * states, while 2 parses a link into a VlessServer and either hands it on or sets an error. The
 * inputState field holds a MutableState for indexes 0 and 1 but a Function1 for index 2.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.MutableState;

import com.example.myvpn.data.model.VlessServer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ImportTokenAction implements Function0 {
    public final int actionIndex;

    public final MutableState visibleState;

    public final MutableState errorState;

    public final Object inputState;

    public ImportTokenAction(MutableState visibleState, MutableState errorState, MutableState inputState, int actionIndex) {
        this.actionIndex = actionIndex;
        this.visibleState = visibleState;
        this.errorState = errorState;
        this.inputState = inputState;
    }

    /**
     * This builds the index-2 variant, where visibleState holds the link text, errorState the
     * error message and inputState the receiver of the parsed server.
     */
    public ImportTokenAction(Function1 onImport, MutableState linkState, MutableState errorState) {
        this.actionIndex = 2;
        this.inputState = onImport;
        this.visibleState = linkState;
        this.errorState = errorState;
    }

    @Override
    public Object invoke() {
        switch (this.actionIndex) {
            // SubmitTokenAction builds this case with its loading, dialog and token states, so
            // running it turns both flags off and empties the token.
            case 0:
                this.visibleState.setValue(Boolean.FALSE);
                this.errorState.setValue(Boolean.FALSE);
                ((MutableState) this.inputState).setValue("");
                return Unit.INSTANCE;
            case 1:
                this.visibleState.setValue(Boolean.FALSE);
                this.errorState.setValue("");
                ((MutableState) this.inputState).setValue(null);
                return Unit.INSTANCE;
            default:
                VlessServer server = VlessServer.Companion.fromVlessUrl((String) this.visibleState.getValue());
                // A null result from fromVlessUrl is treated as an unreadable link; on success the
                // error state is left as it is.
                if (server != null) {
                    ((Function1) this.inputState).invoke(server);
                } else {
                    this.errorState.setValue("Неверный формат ссылки");
                }
                return Unit.INSTANCE;
        }
    }
}
