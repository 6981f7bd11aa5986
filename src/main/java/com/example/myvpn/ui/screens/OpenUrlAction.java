/*
 * Acts as a callback that opens one of two fixed web pages with an ACTION_VIEW intent: index 0
 * opens the dashboard page and any other index opens the login page.
 */
package com.example.myvpn.ui.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OpenUrlAction implements Function0 {
    public final int actionIndex;

    public final Context context;

    public OpenUrlAction(Context context, int actionIndex) {
        this.actionIndex = actionIndex;
        this.context = context;
    }

    @Override
    public Object invoke() {
        switch (this.actionIndex) {
            case 0:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myvpn.example.com/dashboard"));
                // The intent is started from the stored context with no extra flags; if no
                // installed app can handle the URL, startActivity throws
                // ActivityNotFoundException, and that exception reaches the caller.
                context.startActivity(intent);
                return Unit.INSTANCE;
            case 1:
            default:
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myvpn.example.com/login?from=app"));
                context.startActivity(intent2);
                return Unit.INSTANCE;
        }
    }
}
