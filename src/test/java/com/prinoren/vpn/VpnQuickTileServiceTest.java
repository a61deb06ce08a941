/*
 * Tests the quick settings tile service against a fake Dart side on the "vpn_quick_tile" channel
 * of whichever Flutter engine the service uses. The fake answers tile.getStatus from the status
 * field and logs the uptime of each such request. It answers every other method from toggle, so a
 * test sets these fields before the service asks. start() builds the service and begins listening,
 * and click() taps after the debounce. The asserts then read the service's Tile and the activities
 * it launched.
 */
package com.prinoren.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.service.quicksettings.Tile;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VpnQuickTileServiceTest {
    private static final String CH = "vpn_quick_tile";
    private final Application app = RuntimeEnvironment.getApplication();
    private final FlutterEngineCache cache = FlutterEngineCache.getInstance();
    /** Uptimes at which the Dart side was asked tile.getStatus. */
    private final List<Long> asked = new ArrayList<>();
    /** The Dart side's answers: a value, "ni", "error", or null for none. */
    private Object status = Map.of("status", "connected", "label", "VPN On", "subtitle", "Protected");
    /**
     * Answer to every method except tile.getStatus, coded like status; while null, a tap gets no
     * reply at all.
     */
    private Object toggle;
    private Object reply;
    private VpnQuickTileService svc;
    private Tile tile;

    private static Map<String, String> map(String status, String label) {
        return Map.of("status", status, "label", label, "subtitle", "");
    }

    private BinaryMessenger dart(FlutterEngine engine) {
        BinaryMessenger m = engine.getDartExecutor().getBinaryMessenger();
        // "ni" maps to notImplemented and "error" to an error reply. Null sends nothing, which
        // leaves the service's call unanswered so its timeout path runs.
        m.setDartHandler(CH, (c, r) -> {
            Object a = toggle;
            if (c.method.equals("tile.getStatus")) {
                // Uptime rather than wall time, because the paused main looper moves it only on
                // idle calls, so poll schedules can be compared exactly.
                asked.add(SystemClock.uptimeMillis());
                a = status;
            }
            if ("ni".equals(a)) r.notImplemented();
            else if ("error".equals(a)) r.error("E", null, null);
            else if (a != null) r.success(a);
        });
        return m;
    }

    private BinaryMessenger mainEngine() {
        Robolectric.buildActivity(MainActivity.class).setup();
        return dart(cache.get("main_engine"));
    }

    private void start() {
        svc = Robolectric.buildService(VpnQuickTileService.class).create().get();
        // Taken before onStartListening so the asserts read the same Tile object the service later
        // updates.
        tile = svc.getQsTile();
        svc.onStartListening();
        idle(0);
    }

    /** Taps after the 2 s debounce, which runs on the wall clock. */
    private void click() throws InterruptedException {
        // The debounce is measured on the wall clock, which idleFor does not move, so only a real
        // sleep gets past it.
        Thread.sleep(2000);
        svc.onClick();
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertTile(int state, String label, String subtitle) {
        assertEquals(state, tile.getState());
        assertEquals(label, tile.getLabel());
        assertEquals(subtitle, tile.getSubtitle());
    }

    private void assertOpened(boolean opened) {
        // getNextStartedActivity removes the launch it returns, so each assert consumes one
        // launch, and assertOpened(false) fails while any launch is still queued.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(opened, i != null);
        if (opened) {
            assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
            assertTrue(i.getBooleanExtra("from_tile", false));
        }
    }

    private void push(BinaryMessenger m, Object args) {
        m.callPlatform(CH, new MethodCall("statusUpdate", args), null);
    }

    @Test
    public void sharesMainEngineTakesPushesAndResetsOnStop() throws InterruptedException {
        BinaryMessenger m = mainEngine();
        start();
        assertTile(Tile.STATE_ACTIVE, "VPN On", "Protected");
        // A push right after the fetched status leaves the tile unchanged. After 100 ms of wall
        // time the next push is applied, with reconnecting still shown as STATE_ACTIVE.
        push(m, map("disconnected", "Off"));
        assertTile(Tile.STATE_ACTIVE, "VPN On", "Protected");
        Thread.sleep(100);
        push(m, map("reconnecting", "Again"));
        assertTile(Tile.STATE_ACTIVE, "Again", "");
        svc.onStopListening();
        assertTile(Tile.STATE_INACTIVE, "VPN", "Tap to open app");
    }

    @Test
    public void appNotRunningOffersAndOpensApp() throws InterruptedException {
        mainEngine();
        // With no processes listed the app counts as not running, so a tap opens MainActivity
        // without asking Dart for status.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of());
        start();
        assertTile(Tile.STATE_INACTIVE, "VPN", "Tap to open app");
        toggle = map("connected", "On");
        click();
        assertOpened(true);
        assertTrue(asked.isEmpty());
        // The TileService shadow throws NoSuchMethodError from
        // startActivityAndCollapse(PendingIntent) below API 34, so this tap checks that the app
        // still opens at API 33.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            click();
            assertOpened(true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void withoutMainEngineRunsOwnQuickTileMainEngine() {
        // This engine has no handler on the channel, so the tile reading VPN On shows the status
        // came from the planted engine.
        cache.put("main_engine", new FlutterEngine(app));
        FlutterEngine planted = new FlutterEngine(app);
        cache.put("vpn_quick_tile_engine", planted);
        BinaryMessenger m = dart(planted);
        start();
        assertTile(Tile.STATE_ACTIVE, "VPN On", "Protected");
        svc.onStopListening();
        // With the handler and the cache entry gone, the next onStartListening builds and caches
        // an engine of its own.
        m.setDartHandler(CH, null);
        cache.put("vpn_quick_tile_engine", null);
        svc.onStartListening();
        FlutterEngine own = cache.get("vpn_quick_tile_engine");
        dart(own).callPlatform("android_vpn_service", new MethodCall("setDnsServers", null), new MethodChannel.Result() {
            public void success(Object r) { reply = r; }
            public void error(String c, String m, Object d) { }
            public void notImplemented() { }
        });
        idle(0);
        assertEquals(true, reply);
        assertTile(Tile.STATE_ACTIVE, "VPN On", "Protected");
        for (FlutterEngine e : List.of(planted, own)) {
            // Both engines, including the planted one the test created bare, end up running the
            // quickTileMain entrypoint.
            DartExecutor.DartEntrypoint ep = ReflectionHelpers.getField(e.getDartExecutor(), "entrypoint");
            assertEquals("quickTileMain", ep.dartEntrypointFunctionName);
        }
    }

    @Test
    public void clickTogglesThroughDartOrOpensAppThenRechecks() throws InterruptedException {
        mainEngine();
        start();
        toggle = Map.of("openApp", true);
        click();
        assertOpened(true);
        assertTile(Tile.STATE_ACTIVE, "Opening App", "Starting VPN app...");
        long t = SystemClock.uptimeMillis();
        asked.clear();
        idle(3000);
        // Worked schedule: after an openApp tap the status is polled at 500, 1000, 2000 and 3000
        // ms, so the gaps are 500, 500, 1000 and 1000.
        assertEquals(List.of(t + 500, t + 1000, t + 2000, t + 3000), asked);
        toggle = map("disconnected", "VPN Off");
        click();
        assertOpened(false);
        assertTile(Tile.STATE_INACTIVE, "VPN Off", "");
        toggle = "error";
        click();
        assertOpened(true);
        // A second tap with no sleep falls inside the debounce and is ignored.
        svc.onClick();
        assertOpened(false);
        // With no answer nothing opens at once; after 1000 ms without a reply the tap falls back
        // to opening the app.
        toggle = null;
        click();
        assertOpened(false);
        idle(1000);
        assertOpened(true);
    }

    @Test
    public void statusTimesOutAndResyncsAfterNotImplementedOrError() {
        mainEngine();
        status = null;
        start();
        tile.setState(Tile.STATE_INACTIVE);
        tile.setLabel("Old");
        // At 4999 ms without a reply the tile is untouched. At 5000 ms the request times out and
        // the tile returns to its default.
        idle(4999);
        assertEquals("Old", tile.getLabel());
        idle(1);
        assertTile(Tile.STATE_INACTIVE, "VPN", "Tap to open app");
        svc.onStopListening();
        status = "ni";
        asked.clear();
        long t = SystemClock.uptimeMillis();
        svc.onStartListening();
        // notImplemented and error both bring a new request 500 ms later: at t and t+500 the
        // answer is notImplemented, then error at t+1000, giving a last ask at t+1500.
        idle(500);
        status = "error";
        idle(1000);
        assertEquals(List.of(t, t + 500, t + 1000, t + 1500), asked);
    }
}
