/*
 * Broadcast receiver that acts only on the boot-completed broadcast. For that broadcast it opens
 * the private vpn_prefs preferences file and reads the auto-connect flag, which defaults to false.
 */
package com.prinoren.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "PrinorenVPN-Boot";
    private static final String PREFS_NAME = "vpn_prefs";
    private static final String KEY_AUTO_CONNECT = "auto_connect_on_boot";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both parameters are checked first, so a null context or intent throws before the action
        // is tested.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        // areEqual treats a null action as unequal to the boot action, so a broadcast with no
        // action also returns here without opening preferences.
        if (!Intrinsics.areEqual(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            return;
        }

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.getBoolean(KEY_AUTO_CONNECT, false);
    }

    /**
     * Companion holds no state; its DefaultConstructorMarker constructor only delegates to the
     * private one.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
