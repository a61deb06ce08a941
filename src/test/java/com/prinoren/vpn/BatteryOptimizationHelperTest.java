package com.prinoren.vpn;

import static android.provider.Settings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.PowerManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationHelperTest {
    static final String REQ = ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            DETAILS = ACTION_APPLICATION_DETAILS_SETTINGS, LIST = ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS;
    final BatteryOptimizationHelper h = BatteryOptimizationHelper.INSTANCE;
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication sa = shadowOf(app);
    final Uri pkg = Uri.parse("package:" + app.getPackageName());

    void resolve(String action, Uri data) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "s";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action, data), ri);
    }

    void exempt() {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    boolean open() {
        return h.openBatteryOptimizationSettings(app);
    }

    boolean req() {
        return h.requestBatteryOptimizationExemption(app);
    }

    String started() {
        Intent i = sa.getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        return i.getAction();
    }

    @Test
    public void openSettings() {
        assertFalse(open());
        assertNull(sa.getNextStartedActivity());
        resolve(DETAILS, pkg);
        assertTrue(open());
        assertEquals(DETAILS, started());
        resolve(REQ, pkg);
        assertTrue(open());
        assertEquals(REQ, started());
        exempt();
        assertTrue(open());
        assertEquals(DETAILS, started());
    }

    @Test
    public void requestExemption() {
        assertFalse(h.isBatteryOptimizationIgnored(app));
        sa.checkActivities(true);
        assertFalse(req());
        resolve(LIST, null);
        assertTrue(req());
        assertEquals(LIST, started());
        resolve(REQ, pkg);
        assertTrue(req());
        assertEquals(REQ, started());
        exempt();
        assertTrue(h.isBatteryOptimizationIgnored(app));
        assertTrue(req());
        assertNull(sa.getNextStartedActivity());
    }
}
