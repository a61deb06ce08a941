package runtime;

/**
 * Marks the synthetic constructors of the Companion classes.
 */
public final class DefaultMarker {
    private DefaultMarker() {
    }
}
