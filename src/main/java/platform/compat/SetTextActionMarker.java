package platform.compat;

/**
 * Marker class for the drag action, number 2097152; declares no members.
 */
public abstract class DragActionMarker extends com.prinoren.vpn.VpnComponentBase {}
