package platform.compat;

/**
 * Marker class for the set-text action, number 2097152; declares no members.
 */
public abstract class SetTextActionMarker extends com.prinoren.vpn.VpnComponentBase {}
