package sequence

/**
 * The seed that a SequenceIterator starts from.
 */
class Generator<T>(val initialValue: T)
