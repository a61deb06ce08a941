/*
 * Empty abstract marker passed to the constructor for the move-window action.
 */
package platform.compat;

public abstract class MoveWindowActionMarker extends com.prinoren.vpn.VpnComponentBase {}
