/*
 * Empty abstract base with no members, extended by the marker classes in platform.compat.
 */
package com.prinoren.vpn;

public abstract class VpnComponentBase {
}
