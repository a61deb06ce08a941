// Stand-in for a library class whose k.e steps from a Type to the next one in SequenceIterator.
package kotlin.reflect;

import java.lang.reflect.Type;

public final class f_2 {
    public static final class k {
        /** The component type of an array class, null for anything else. */
        public static Type e(Object type) {
            if (type instanceof Class && ((Class<?>) type).isArray()) {
                return ((Class<?>) type).getComponentType();
            }
            return null;
        }
    }
}
