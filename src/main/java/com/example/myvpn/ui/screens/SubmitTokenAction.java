/*
 * Acts as the submit handler for token login: a token of exactly 64 characters sets the loading
 * state and calls VpnViewModel.loginWithToken with two follow-up callbacks, and any other length
 * only sets an error message.
 */
package com.example.myvpn.ui.screens;

import androidx.compose.runtime.MutableState;

import com.example.myvpn.ui.viewmodel.VpnViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SubmitTokenAction implements Function0 {
    public final VpnViewModel vpnViewModel;

    public final MutableState tokenState;

    public final MutableState loadingState;

    public final MutableState dialogState;

    public final MutableState errorState;

    public SubmitTokenAction(VpnViewModel vpnViewModel, MutableState tokenState, MutableState loadingState, MutableState dialogState, MutableState errorState) {
        this.vpnViewModel = vpnViewModel;
        this.tokenState = tokenState;
        this.loadingState = loadingState;
        this.dialogState = dialogState;
        this.errorState = errorState;
    }

    @Override
    public Object invoke() {
        // Only the length is checked, so a token of 63 or 65 characters gets the error and
        // loginWithToken is not called, while any 64 characters pass.
        if (((String) this.tokenState.getValue()).length() == 64) {
            this.loadingState.setValue(true);
            // The ImportTokenAction at index 0 receives the loading, dialog and token states, so
            // when it runs it turns loading and the dialog off and empties the token; the error
            // state is not cleared on this path.
            this.vpnViewModel.loginWithToken((String) this.tokenState.getValue(), new ImportTokenAction(this.loadingState, this.dialogState, this.tokenState, 0), new ErrorStateUpdater(this.loadingState, this.errorState));
        } else {
            this.errorState.setValue("Введите полный токен (64 символа)");
        }
        return Unit.INSTANCE;
    }
}
