/*
 * Empty abstract marker passed for the set-progress accessibility action.
 */
package platform.compat;

public abstract class SetProgressActionMarker extends com.prinoren.vpn.VpnComponentBase {}
