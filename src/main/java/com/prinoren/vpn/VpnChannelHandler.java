/*
 * Adapter that implements three Flutter callback interfaces over one untyped target, and each
 * callback casts target to the type it needs. A given instance only works for the interface whose
 * type matches its target; calling any other interface's callback throws ClassCastException.
 */
package com.prinoren.vpn;

import android.view.View;

import io.flutter.embedding.android.KeyboardManager;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.util.ViewUtils;

public final class VpnChannelHandler implements MethodChannel.MethodCallHandler, KeyEventChannel.EventResponseHandler, ViewUtils.ViewVisitor {
    public final Object target;

    public VpnChannelHandler(Object target) {
        this.target = target;
    }

    @Override // io.flutter.embedding.engine.systemchannels.KeyEventChannel.EventResponseHandler
    public void onFrameworkResponse(boolean handled) {
        ((KeyboardManager.Responder.OnKeyEventHandledCallback) this.target).onKeyEventHandled(handled);
    }

    @Override // io.flutter.util.ViewUtils.ViewVisitor
    public boolean run(View view) {
        // Here target must be a Class array; it is passed with the view to ViewUtils.b, whose
        // boolean is returned.
        return ViewUtils.b((Class[]) this.target, view);
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        VpnQuickTileService.dispatchTileMethodCall((VpnQuickTileService) this.target, call, result);
    }
}
