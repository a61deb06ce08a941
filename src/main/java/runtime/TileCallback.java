package runtime;

/**
 * Whether the Dart side answered a tile toggle; shared between onClick's reply and its timeout.
 */
public final class TileCallback {
    public boolean callbackReceived;
}
