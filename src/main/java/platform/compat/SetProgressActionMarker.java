package platform.compat;

/**
 * Marker class for the set-progress accessibility action; declares no members of its own.
 */
public abstract class SetProgressActionMarker extends kotlin.reflect.g_2 {}
