package platform.compat;

/**
 * Marker class for the set-selection action, number 131072; declares no members.
 */
public abstract class SetSelectionActionMarker extends com.prinoren.vpn.VpnComponentBase {}
