// Stand-in for a library class that ResultContract takes as its context type; nothing is called on it.
package androidx.fragment.app;

public class k0_2 {
}
