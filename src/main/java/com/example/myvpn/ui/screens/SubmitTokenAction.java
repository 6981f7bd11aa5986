package com.example.myvpn.ui.screens;

import androidx.compose.runtime.MutableState;

import com.example.myvpn.ui.viewmodel.VpnViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Checks the entered token and, if valid, starts the login with callbacks for success and failure.
 */
public final class SubmitTokenAction implements Function0 {
    public final VpnViewModel vpnViewModel;

    public final MutableState tokenState;

    public final MutableState loadingState;

    public final MutableState dialogState;

    public final MutableState errorState;

    public SubmitTokenAction(VpnViewModel vpnViewModel, MutableState mutableState, MutableState mutableState2, MutableState mutableState3, MutableState mutableState4) {
        this.vpnViewModel = vpnViewModel;
        this.tokenState = mutableState;
        this.loadingState = mutableState2;
        this.dialogState = mutableState3;
        this.errorState = mutableState4;
    }

    @Override
    public Object invoke() {
        MutableState mutableState = this.tokenState;
        // Only the exact length of 64 is checked, with no check on which characters are used;
        // shorter or longer input shows an error and no request is sent.
        if (((String) mutableState.getValue()).length() == 64) {
            MutableState mutableState2 = this.loadingState;
            // Loading is set before the call so the dialog shows progress straight away; both
            // callbacks clear it again.
            mutableState2.setValue(true);
            // The success callback is index 0 of ImportTokenAction, which clears loading, closes
            // the dialog and empties the token.
            this.vpnViewModel.loginWithToken((String) mutableState.getValue(), new ImportTokenAction(mutableState2, this.dialogState, mutableState, 0), new ErrorStateUpdater(mutableState2, this.errorState));
        } else {
            this.errorState.setValue("Введите полный токен (64 символа)");
        }
        return Unit.INSTANCE;
    }
}
