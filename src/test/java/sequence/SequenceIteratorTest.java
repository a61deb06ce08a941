/*
 * Checks that SequenceIterator over a Generator seeded with String[][].class yields the seed, then
 * String[] and String, and then ends. Repeated hasNext calls do not advance it, and next past the
 * end throws NoSuchElementException.
 */
package sequence;

import static org.junit.Assert.*;

import androidx.activity.e_2;
import java.util.NoSuchElementException;
import org.junit.Test;

public class SequenceIteratorTest {
    static SequenceIterator of(Class<?> seed) {
        return new SequenceIterator(new Generator<>(new e_2(seed)));
    }

    @Test
    public void yieldsSeedThenDerivedUntilNull() {
        SequenceIterator it = of(String[][].class);
        assertTrue(it.hasNext());
        assertTrue(it.hasNext());
        assertEquals(String[][].class, it.next());
        assertEquals(String[].class, it.next());
        assertEquals(String.class, it.next());
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);
    }
}
