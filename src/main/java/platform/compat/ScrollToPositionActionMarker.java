/*
 * Empty abstract marker passed for the scroll-to-position accessibility action.
 */
package platform.compat;

public abstract class ScrollToPositionActionMarker extends com.prinoren.vpn.VpnComponentBase {}
