/*
 * Empty abstract marker passed for next and previous granularity movement actions.
 */
package platform.compat;

public abstract class NextAtGranularityMarker extends com.prinoren.vpn.VpnComponentBase {}
