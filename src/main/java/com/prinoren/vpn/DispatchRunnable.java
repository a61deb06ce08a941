/*
 * Runnable that carries one deferred call, chosen by an integer kind fixed at construction. When
 * run, it casts the untyped target and argument to the types that kind's branch expects, then
 * forwards them to a static helper or a callback. Kinds 0 to 5 each map to one call, and any other
 * kind schedules a profile install task on the main looper after a random delay.
 */
package com.prinoren.vpn;

import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Random;

import fonts.FontLoadListener;

import profileinstall.AsyncHandlers;
import profileinstall.ProfileInstallTask;

import results.ResultHolder;

import runtime.TileCallback;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object argument;
    public final Object target;

    /**
     * The types are only checked when run executes: a kind paired with objects of the wrong types
     * fails there with ClassCastException.
     */
    public DispatchRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Every case returns right after its call, so no kind falls through into the next.
        switch (this.kind) {
            case 0:
                PrinorenVpnService.invokeFlutterMethod((String) this.target, (Map) this.argument);
                return;
            case 1:
                VpnKeepaliveJobService.runStartJob((VpnKeepaliveJobService) this.target, (JobParameters) this.argument);
                return;
            case 2:
                VpnMethodChannel.replyVpnStopped((PrinorenVpnService) this.target, (MethodChannel.Result) this.argument);
                return;
            case 3:
                VpnQuickTileService.openAppIfNoCallback((TileCallback) this.target, (VpnQuickTileService) this.argument);
                return;
            case 4:
                ((ResultHolder) this.target).result.success(this.argument);
                return;
            case 5:
                ((FontLoadListener) this.target).onFontLoaded((Typeface) this.argument);
                return;
            default:
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) this.target;
                // getClass() throws NullPointerException here when target is null, before any
                // handler is created.
                profileInstallerInitializer.getClass();
                // On Android P and later the handler comes from AsyncHandlers.createAsync, and
                // earlier versions get a plain Handler; either way the task runs on the main
                // looper.
                Handler createAsync = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? AsyncHandlers.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                Random random = new Random();
                Context context = (Context) this.argument;
                // The delay falls between 5000 and 5999 ms: nextInt(1000) returning 250 posts the
                // install task 5250 ms later.
                createAsync.postDelayed(new ProfileInstallTask(context, 0), random.nextInt(1000) + 5000);
                return;
        }
    }
}
