/*
 * Runnable that answers a Flutter method call later: kind 0 replies through
 * VpnMethodChannel.replyTrue, and any other kind reports the call as not implemented.
 */
package com.prinoren.vpn;

import io.flutter.plugin.common.MethodChannel;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;

    public ResultRunnable(MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                VpnMethodChannel.replyTrue(this.result);
                return;
            default:
                this.result.notImplemented();
                return;
        }
    }
}
