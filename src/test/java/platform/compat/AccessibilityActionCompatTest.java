/*
 * Tests that AccessibilityActionCompat's table entries carry the platform actions as ids, and that
 * equality and hash follow the id and number. It also checks how toString finds a name: from the
 * constant's name, from the number when the id is null, from a platform action's label, or else
 * ACTION_UNKNOWN.
 */
package platform.compat;

import static android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.*;
import static org.junit.Assert.*;
import static platform.compat.AccessibilityActionCompat.*;

import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityActionCompatTest {
    static AccessibilityActionCompat a(Object id, int n) {
        return new AccessibilityActionCompat(id, n, null);
    }

    static void named(String n, AccessibilityActionCompat x) {
        assertEquals("AccessibilityActionCompat: " + n, x.toString());
    }

    @Test
    public void tableEqualityAndNames() {
        assertEquals(ACTION_SCROLL_BACKWARD, scrollBackward.id);
        assertSame(ACTION_SCROLL_UP, scrollUp.id);
        assertSame(ACTION_SCROLL_DOWN, scrollDown.id);
        var same = a(ACTION_SCROLL_FORWARD, 1);
        assertEquals(scrollForward, same);
        assertEquals(scrollForward.hashCode(), same.hashCode());
        assertNotEquals(scrollForward, a("x", 4096));
        // A compat action never equals the platform action it wraps.
        assertNotEquals(scrollForward, ACTION_SCROLL_FORWARD);
        named("ACTION_SCROLL_FORWARD", scrollForward);
        // With a null id, 131072 alone yields ACTION_SET_SELECTION, while 7 has no name and gives
        // ACTION_UNKNOWN.
        named("ACTION_SET_SELECTION", a(null, 131072));
        named("Zoom", a(new AccessibilityAction(7, "Zoom"), 7));
        named("ACTION_UNKNOWN", a(null, 7));
    }
}
