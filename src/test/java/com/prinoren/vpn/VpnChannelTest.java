package com.prinoren.vpn;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
import static android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import host.ServiceHost;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

abstract class VpnHarness {
    static final String CH = "android_vpn_service", PENDING = "pending";
    static final Map<String, Object> CFG = Map.of("adapterName", "Prinoren", "ipAddress", "10.8.0.2",
            "subnetMask", "255.255.240.0", "gateway", "10.8.0.1", "dnsServer", "1.1.1.1",
            "dnsServers", List.of("8.8.8.8", "9.9.9.9"));
    final Application app = RuntimeEnvironment.getApplication();
    final List<MethodCall> dart = new ArrayList<>();
    ActivityController<MainActivity> act;
    BinaryMessenger m;
    Intent startIntent;
    Object reply;

    @Before
    public void up() {
        act = Robolectric.buildActivity(MainActivity.class).setup();
        m = FlutterEngineCache.getInstance().get("main_engine").getDartExecutor().getBinaryMessenger();
        m.setDartHandler(CH, (c, r) -> {
            dart.add(c);
            r.success(null);
        });
    }

    @After
    public void down() throws Exception {
        if (PrinorenVpnService.instance != null) PrinorenVpnService.instance.stopVpn();
        ServiceHost.run();
    }

    Object call(String method, Object args) {
        reply = PENDING;
        m.callPlatform(CH, new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object v) { reply = v; }
            public void error(String code, String msg, Object d) { reply = code; }
            public void notImplemented() { reply = "notImplemented"; }
        });
        return reply;
    }

    PrinorenVpnService start() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, call("createVpnInterface", CFG));
        startIntent = shadowOf(app).peekNextStartedService();
        ServiceHost.run();
        return PrinorenVpnService.instance;
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) ServiceHost.settle(50);
        assertTrue(done.getAsBoolean());
    }

    List<Object> got(String method) {
        List<Object> args = new ArrayList<>();
        for (MethodCall c : dart) if (c.method.equals(method)) args.add(c.arguments);
        return args;
    }
}

@RunWith(RobolectricTestRunner.class)
public class VpnChannelTest extends VpnHarness {
    @Test
    public void requestVpnPermission() {
        ShadowActivity sa = shadowOf(act.get());
        for (int code : new int[] {RESULT_OK, RESULT_CANCELED}) {
            assertEquals(PENDING, call("requestVpnPermission", null));
            ShadowActivity.IntentForResult launched = sa.getNextStartedActivityForResult();
            assertEquals(1000, launched.requestCode);
            sa.receiveResult(launched.intent, code, null);
            assertEquals(code == RESULT_OK, reply);
        }
        act.pause().stop().destroy();
        assertEquals(false, call("requestVpnPermission", null));
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, call("requestVpnPermission", null));
        assertNull(sa.getNextStartedActivityForResult());
    }

    @Test
    public void answersWithoutService() {
        assertEquals(PENDING, call("stopTrafficForwarding", null));
        assertEquals("STOP_VPN", shadowOf(app).getNextStartedService().getAction());
        idle(499);
        assertEquals(PENDING, reply);
        idle(1);
        assertEquals(true, reply);
        assertEquals(false, call("startTrafficForwarding", null));
        assertEquals(false, call("sendPacketToSystem", Map.of("packetData", new byte[20])));
        assertEquals(Map.of("totalPackets", 3, "queuedPackets", 0, "droppedPackets", 3),
                call("sendPacketBatchToSystem", Map.of("packets", Collections.nCopies(3, new byte[20]))));
        assertEquals(true, call("setDnsServers", Map.of("dnsServers", List.of("1.1.1.1"))));
        assertEquals(Map.of("currentInterval", 240000L, "intervalMinutes", 4.0, "usingJobScheduler", false,
                "isRunning", false, "error", "VPN service not available"), call("getAdaptiveKeepaliveInfo", null));
        assertEquals(Map.of("isRunning", false, "isForwardingActive", false, "vpnServiceInstance", false,
                "error", "VPN service instance not available"), call("getVpnHealthStatus", null));
        assertEquals("notImplemented", call("connect", null));
    }

    @Test
    public void batteryOptimization() throws Exception {
        String pkg = app.getPackageName();
        String bo = "handleBatteryOptimizationAction";
        assertEquals(false, call("checkBatteryOptimizationStatus", null));
        assertEquals(true, call("requestBatteryOptimizationExemption", null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        assertEquals("package:" + pkg, started.getDataString());
        assertEquals(0, started.getFlags() & FLAG_ACTIVITY_NEW_TASK);
        assertEquals(false, call(bo, "openSettings"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = ri.activityInfo.name = "settings";
        ri.activityInfo.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)), ri);
        assertEquals(true, call(bo, "removeExemption"));
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("INVALID_ACTION", call(bo, "disable"));

        start();
        assertEquals(true, call(bo, "requestExemption"));
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        assertEquals(FLAG_ACTIVITY_NEW_TASK, started.getFlags() & FLAG_ACTIVITY_NEW_TASK);
        assertEquals(true, call(bo, "removeExemption"));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        assertEquals(true, call("checkBatteryOptimizationStatus", null));
    }

    @Test
    public void activeNetworkInfo() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network n = cm.getActiveNetwork();
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("fe80::1"), 64));
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.1.23"), 24));
        shadowOf(cm).setNetworkCapabilities(n, nc);
        shadowOf(cm).setLinkProperties(n, lp);
        assertEquals(Map.of("networkType", "WiFi", "localIpv4", "192.168.1.23"), call("getActiveNetworkInfo", null));
        shadowOf(cm).setDefaultNetworkActive(false);
        assertEquals(Map.of(), call("getActiveNetworkInfo", null));
    }
}
