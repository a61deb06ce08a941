package com.prinoren.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Object got;

    Object call(String m) {
        got = null;
        FlutterEngineCache.getInstance().get("main_engine").getDartExecutor().getBinaryMessenger()
                .callPlatform("android_vpn_service", new MethodCall(m, null), new MethodChannel.Result() {
                    public void success(Object v) { got = v; }
                    public void error(String c, String m, Object d) {}
                    public void notImplemented() {}
                });
        return got;
    }

    @Test
    public void channelFollowsLifecycle() {
        var c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertSame(a, MainActivity.Companion.getInstance());
        assertEquals(true, call("setDnsServers"));
        assertNull(call("requestVpnPermission"));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(true, got);

        c.pause().stop().destroy();
        assertNull(MainActivity.Companion.getInstance());
        assertEquals(false, call("requestVpnPermission"));
        a.onResume();
        call("requestVpnPermission");
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
