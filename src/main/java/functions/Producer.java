package functions;

/**
 * Work that runs and produces one value.
 */
public interface Producer {
    Object produce();
}
