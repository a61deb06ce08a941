// Stand-in for a library class that ResultContract answers as its synchronous result type.
package androidx.lifecycle;

public class d0_2 {
}
