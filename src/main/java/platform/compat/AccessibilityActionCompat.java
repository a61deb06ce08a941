/*
 * Wraps an accessibility action number together with a platform AccessibilityAction object, and
 * compares instances only by that wrapped object. The static initializer builds one instance per
 * standard action when the class loads, passing a marker class for actions that take arguments.
 * For newer actions it passes the platform's predefined action object; where the API level is too
 * low that object is null, and the constructor builds a fresh AccessibilityAction from the id
 * instead. toString prefers a symbolic name from ActionNames and falls back to the wrapped
 * action's label.
 */
package platform.compat;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityActionCompat {

    /**
     * Holds the platform AccessibilityAction, or whatever object the constructor was given; equals
     * and hashCode look only at this field.
     */
    public final Object id;
    /**
     * The action number, either a legacy bit or an android.R.id value; of the methods here, only
     * toString reads it.
     */
    public final int action;
    public static final AccessibilityActionCompat scrollForward;
    public static final AccessibilityActionCompat scrollBackward;
    public static final AccessibilityActionCompat scrollUp;
    public static final AccessibilityActionCompat scrollDown;

    /**
     * A null platformAction builds a new platform AccessibilityAction from the number; otherwise
     * platformAction itself becomes the wrapped object.
     */
    public AccessibilityActionCompat(Object platformAction, int action, Class argumentsMarker) {
        // action is stored even when platformAction is supplied, so toString works from the number
        // passed in rather than from the platform object's own id.
        this.action = action;
        if (platformAction == null) {
            // The built action has a null label, so toString prints ACTION_UNKNOWN for any number
            // that ActionNames does not recognise.
            this.id = new AccessibilityNodeInfo.AccessibilityAction(action, null);
        } else {
            this.id = platformAction;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AccessibilityActionCompat)) {
            return false;
        }
        // Equality ignores the action number, so two wrappers around equal platform objects are
        // equal even with different numbers; the constructor never leaves id null, so the null
        // branch only matches two null ids.
        Object otherId = ((AccessibilityActionCompat) obj).id;
        Object ourId = this.id;
        if (ourId == null) {
            if (otherId != null) {
                return false;
            }
        } else if (!ourId.equals(otherId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Object obj = this.id;
        // Matches equals by hashing only the wrapped object, giving 0 for null.
        return obj != null ? obj.hashCode() : 0;
    }

    @Override
    public final String toString() {
        String baseLabel = "ACTION_UNKNOWN";
        StringBuilder baseString = new StringBuilder("AccessibilityActionCompat: ");
        // When the symbolic lookup yields ACTION_UNKNOWN, the wrapped action's label replaces it
        // if the label is non-null; a labelless action prints "AccessibilityActionCompat:
        // ACTION_UNKNOWN".
        String possibleLabel = ActionNames.symbolicName(this.action);
        if (possibleLabel.equals(baseLabel)) {
            // The cast requires id to be a platform AccessibilityAction; any other object given to
            // the constructor makes this line throw ClassCastException.
            possibleLabel = ((AccessibilityNodeInfo.AccessibilityAction) this.id).getLabel() != null
                    ? ((AccessibilityNodeInfo.AccessibilityAction) this.id).getLabel().toString()
                    : possibleLabel;
        }
        return baseString.append(possibleLabel).toString();
    }

    static {
        // Builds the standard action table when the class loads. Only scrollForward,
        // scrollBackward, scrollUp and scrollDown are kept in fields.
        // Legacy actions are single bits, so their numbers run as powers of two from 1 up to
        // 2097152, which is 2 to the 21st.
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_FOCUS, null); //1
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CLEAR_FOCUS, null); //2
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SELECT, null); //4
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CLEAR_SELECTION, null); //8
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CLICK, null); //16
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_LONG_CLICK, null); //32
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null); //64
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null); //128
        // NextAtGranularityMarker is passed for both the next and the previous granularity
        // movement actions.
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY, NextAtGranularityMarker.class); //256
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY, NextAtGranularityMarker.class); //512
        // HtmlElementMarker likewise tags both the next and the previous HTML element actions.
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT, HtmlElementMarker.class); //1024
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT, HtmlElementMarker.class); //2048
        scrollForward = new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null); //4096
        scrollBackward = new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null); //8192
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_COPY, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_PASTE, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CUT, null);
        // Among copy through set-text, only set-selection and set-text pass a marker class.
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SET_SELECTION, SetSelectionActionMarker.class);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_EXPAND, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_COLLAPSE, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_DISMISS, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SET_TEXT, SetTextActionMarker.class);
        // The API level is read once and reused by every version check below.
        int apiLevel = Build.VERSION.SDK_INT;
        // From here on, each action pairs a predefined platform action object with its
        // android.R.id number, so the wrapper holds the platform's own instance instead of a new
        // one.
        Object accessibilityAction = AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN;
        int id = android.R.id.accessibilityActionShowOnScreen;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION;
        id = android.R.id.accessibilityActionScrollToPosition;
        new AccessibilityActionCompat(accessibilityAction, id, ScrollToPositionActionMarker.class);
        accessibilityAction = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP;
        id = android.R.id.accessibilityActionScrollUp;
        // scrollUp and scrollDown wrap the platform's directional action objects, whereas
        // scrollForward and scrollBackward wrap actions built from legacy bits.
        scrollUp = new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT;
        id = android.R.id.accessibilityActionScrollLeft;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN;
        id = android.R.id.accessibilityActionScrollDown;
        scrollDown = new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT;
        id = android.R.id.accessibilityActionScrollRight;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        // Page actions are taken from the platform only on API 29 and later; below that the object
        // is null and the constructor builds a new action from the id.
        accessibilityAction = apiLevel >= 29
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP
                : null;
        id = android.R.id.accessibilityActionPageUp;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = apiLevel >= 29
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN
                : null;
        id = android.R.id.accessibilityActionPageDown;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = apiLevel >= 29
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT
                : null;
        id = android.R.id.accessibilityActionPageLeft;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = apiLevel >= 29
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT
                : null;
        id = android.R.id.accessibilityActionPageRight;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK;
        id = android.R.id.accessibilityActionContextClick;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS;
        id = android.R.id.accessibilityActionSetProgress;
        new AccessibilityActionCompat(accessibilityAction, id, SetProgressActionMarker.class);
        // Move window uses the platform object only on API 26 and later.
        accessibilityAction = apiLevel >= 26
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW
                : null;
        id = android.R.id.accessibilityActionMoveWindow;
        new AccessibilityActionCompat(accessibilityAction, id, MoveWindowActionMarker.class);
        // Both tooltip actions require API 28 for the platform object.
        accessibilityAction = apiLevel >= 28
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP
                : null;
        id = android.R.id.accessibilityActionShowTooltip;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = apiLevel >= 28
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP
                : null;
        id = android.R.id.accessibilityActionHideTooltip;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        // Press-and-hold and IME enter require API 30.
        accessibilityAction = apiLevel >= 30
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD
                : null;
        id = android.R.id.accessibilityActionPressAndHold;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = apiLevel >= 30
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER
                : null;
        id = android.R.id.accessibilityActionImeEnter;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        // The three drag actions require API 32.
        accessibilityAction = apiLevel >= 32
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START
                : null;
        id = android.R.id.accessibilityActionDragStart;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = apiLevel >= 32
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP
                : null;
        id = android.R.id.accessibilityActionDragDrop;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        accessibilityAction = apiLevel >= 32
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL
                : null;
        id = android.R.id.accessibilityActionDragCancel;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        // Show text suggestions requires API 33.
        accessibilityAction = apiLevel >= 33
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS
                : null;
        id = android.R.id.accessibilityActionShowTextSuggestions;
        new AccessibilityActionCompat(accessibilityAction, id, null);
        // On API 34 and later the scroll-in-direction object comes from Api34Impl; earlier levels
        // fall back to a freshly built action.
        accessibilityAction = apiLevel >= 34
                ? Api34Impl.scrollInDirectionAction()
                : null;
        id = android.R.id.accessibilityActionScrollInDirection;
        new AccessibilityActionCompat(accessibilityAction, id, null);
    }
}
