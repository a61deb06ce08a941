package platform.compat;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * API 34 platform calls; callers check the SDK level first.
 */
public final class Api34Impl {
    private Api34Impl() {
    }

    public static Object scrollInDirectionAction() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION;
    }
}
