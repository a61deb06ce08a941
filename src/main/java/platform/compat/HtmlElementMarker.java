/*
 * Empty abstract marker passed for the next and previous HTML element actions.
 */
package platform.compat;

public abstract class HtmlElementMarker extends com.prinoren.vpn.VpnComponentBase {}
