// Stand-in for a library class whose field d holds the Type that SequenceIterator starts from.
package androidx.activity;

import java.lang.reflect.Type;

public class e_2 {
    public final Type d;

    public e_2(Type d) {
        this.d = d;
    }
}
