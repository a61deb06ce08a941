package com.prinoren.vpn;

import android.os.ParcelFileDescriptor;

import kotlin.jvm.functions.Function0;

/**
 * Function that runs one of two tun loops: kind 0 runs the reader, and any other value runs the
 * writer.
 */
public final class VpnServiceCallable implements Function0<Object> {
    public final int kind;
    public final ParcelFileDescriptor descriptor;
    public final PrinorenVpnService service;

    public VpnServiceCallable(ParcelFileDescriptor parcelFileDescriptor, PrinorenVpnService prinorenVpnService, int kind) {
        this.kind = kind;
        this.descriptor = parcelFileDescriptor;
        this.service = prinorenVpnService;
    }

    @Override
    public final Object invoke() {
        // Both loops receive the same descriptor and service.
        switch (this.kind) {
            case 0:
                return PrinorenVpnService.runTunReader(this.descriptor, this.service);
            default:
                return PrinorenVpnService.runTunWriter(this.descriptor, this.service);
        }
    }
}
