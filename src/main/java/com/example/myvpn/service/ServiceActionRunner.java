/*
 * Acts as a no-argument callback that picks one of three actions by actionIndex and applies it to
 * target, which must be a VpnService for indexes 0 and 1 and a NavController for every other
 * index.
 */
package com.example.myvpn.service;

import androidx.navigation.NavController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ServiceActionRunner implements Function0 {

    public final int actionIndex;
    public final Object target;

    public ServiceActionRunner(Object target, int actionIndex) {
        this.actionIndex = actionIndex;
        this.target = target;
    }

    @Override
    public Object invoke() {
        // If target does not match the type the chosen index expects, the cast throws
        // ClassCastException before any handler runs; every branch returns Unit.INSTANCE.
        switch (actionIndex) {
            case 0:
                VpnService.handleNetworkAvailable((VpnService) target);
                return Unit.INSTANCE;
            case 1:
                VpnService.handleNetworkLost((VpnService) target);
                return Unit.INSTANCE;
            case 2:
            default:
                // Any other index wraps a NavController and navigates back
                ((NavController) target).popBackStack();
                return Unit.INSTANCE;
        }
    }
}
