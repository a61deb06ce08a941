/*
 * Flutter activity that, once its engine is configured, caches the engine under a fixed key and
 * attaches a VpnMethodChannel to a method channel on the engine's messenger. Activity results,
 * resume and destroy are then forwarded to that VpnMethodChannel, which receives this activity on
 * resume and null on destroy. A static field holds the live activity from onCreate until
 * onDestroy, exposed through Companion.getInstance.
 */
package com.prinoren.vpn;

import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity {

    public static final Companion Companion = new Companion(null);

    private static MainActivity instance;
    private VpnMethodChannel vpnMethodChannel;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);

        // Other components can look the engine up under main_engine; if the engine is configured
        // again, the new engine replaces the earlier cache entry.
        FlutterEngineCache.getInstance().put("main_engine", flutterEngine);

        // The channel name has to match the one the Dart side uses, or calls never reach the
        // handler.
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "android_vpn_service");
        // Until this runs, vpnMethodChannel is null and the lifecycle overrides below throw
        // through throwUninitializedPropertyAccessException.
        vpnMethodChannel = new VpnMethodChannel(this, this);
        vpnMethodChannel.setupMethodChannel(methodChannel);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VpnMethodChannel channel = vpnMethodChannel;
        if (channel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vpnMethodChannel");
            throw null;
        }
        channel.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because instance is static, a second activity created before the first is destroyed
        // overwrites it, and the first activity's onDestroy then clears it to null.
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VpnMethodChannel channel = vpnMethodChannel;
        if (channel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vpnMethodChannel");
            throw null;
        }
        channel.updateActivity(null);
        instance = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        VpnMethodChannel channel = vpnMethodChannel;
        if (channel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vpnMethodChannel");
            throw null;
        }
        channel.updateActivity(this);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns null before any onCreate and after onDestroy, so callers must handle the absent
         * activity.
         */
        public final MainActivity getInstance() {
            return MainActivity.instance;
        }
    }
}
