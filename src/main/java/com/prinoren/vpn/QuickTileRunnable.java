/*
 * Runnable that holds a VpnQuickTileService and an integer kind, and when run passes the service
 * to one of eight static methods of that class. Kinds 0 to 6 each select one method, and any other
 * kind falls through to the error sync.
 */
package com.prinoren.vpn;

public final class QuickTileRunnable implements Runnable {
    public final int kind;
    public final VpnQuickTileService service;

    public QuickTileRunnable(VpnQuickTileService vpnQuickTileService, int kind) {
        this.kind = kind;
        this.service = vpnQuickTileService;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                VpnQuickTileService.onStatusTimeout(this.service);
                return;
            case 1:
                VpnQuickTileService.recheckTileAfterOpenShort(this.service);
                return;
            case 2:
                VpnQuickTileService.recheckTileAfterOpen(this.service);
                return;
            case 3:
                VpnQuickTileService.recheckTileAfterOpenFinal(this.service);
                return;
            case 4:
                VpnQuickTileService.recheckTileAfterOpenLate(this.service);
                return;
            case 5:
                VpnQuickTileService.syncTileFromMainHandler(this.service);
                return;
            case 6:
                VpnQuickTileService.syncTileAfterNotImplemented(this.service);
                return;
            // The default branch covers 7 and every value outside 0 to 6, so an unexpected kind
            // still re-syncs the tile through the error path.
            default:
                VpnQuickTileService.syncTileAfterError(this.service);
                return;
        }
    }
}
