/*
 * Drives the VPN service through its channel methods under Robolectric, with a loopback FIFO as
 * the tun, whose builder and packets ShadowTunBuilder exposes. The tests cover tunnel setup,
 * packets flowing both ways, keepalive scheduling under job id 1001, teardown by destroy, STOP_VPN
 * or revoke, and the boot auto-connect read. ServiceHost.run delivers the queued service starts
 * and destroys services that stopped themselves. Each test calls it wherever Android's side of a
 * start or a stop must take effect.
 */
package com.prinoren.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.RouteInfo;
import android.net.VpnService;
import com.android.internal.net.VpnConfig;
import host.ServiceHost;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import tun.ShadowTunBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest extends VpnHarness {
    @Test
    public void createVpnInterfaceEstablishesTunnel() throws Exception {
        // Without a gateway the call fails and no service start is queued.
        Map<String, Object> bad = new HashMap<>(CFG);
        bad.remove("gateway");
        assertEquals("CREATE_VPN_FAILED", call("createVpnInterface", bad));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(true, call("createVpnInterface", CFG));
        // The service built from this queued start refuses to run: it stops itself, leaves the
        // foreground and schedules no keepalive job.
        PrinorenVpnService refused = Robolectric.buildService(PrinorenVpnService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertFalse(refused.isVpnRunning());
        assertTrue(shadowOf(refused).isStoppedBySelf() && shadowOf(refused).isForegroundStopped());
        assertNull(refused.getSystemService(JobScheduler.class).getPendingJob(1001));
        refused.onDestroy();
        // Cleared so the builder read below can only come from the tunnel that start()
        // establishes.
        ShadowTunBuilder.lastBuilder = null;
        PrinorenVpnService s = start();
        assertEquals("START_VPN", startIntent.getAction());
        VpnService.Builder b = ShadowTunBuilder.lastBuilder;
        // The builder's config is read by reflection: a session name, one address and a single
        // default route. It also holds three DNS servers, the app's own package excluded, and an
        // MTU of 1500.
        VpnConfig c = ReflectionHelpers.getField(b, "mConfig");
        assertEquals("Prinoren", c.session);
        assertEquals("[10.8.0.2/20]", ReflectionHelpers.getField(b, "mAddresses").toString());
        List<RouteInfo> routes = ReflectionHelpers.getField(b, "mRoutes");
        assertEquals(1, routes.size());
        assertEquals("0.0.0.0/0", routes.get(0).getDestination().toString());
        assertEquals(List.of("1.1.1.1", "8.8.8.8", "9.9.9.9"), c.dnsServers);
        assertEquals(List.of(app.getPackageName()), c.disallowedApplications);
        assertEquals(1500, c.mtu);
        assertEquals(true, call("startTrafficForwarding", null));
        assertNotNull(s.getSystemService(JobScheduler.class).getPendingJob(1001));
    }

    @Test
    public void packetsFlowBetweenTunAndDart() throws Exception {
        start();
        byte[] in = {69, 0, 0, 28, 0, 1, 0, 0, 64, 17, 0, 0, 10, 8, 0, 2, 93, -72, -40, 34, -56, 0, 1, -69, 0, 8, 0, 0};
        byte[] out = in.clone();
        // One changed byte tells the returned packet apart from the one the system wrote.
        out[5] = 2;
        ShadowTunBuilder.writePacket(in);
        until(() -> got("onPacketReceived").stream().anyMatch(a -> Arrays.equals(in, (byte[]) ((Map<?, ?>) a).get("packetData"))));
        // The tun loops back, so the packet the service writes comes out of its reader and reaches
        // Dart as a second received packet.
        assertEquals(true, call("sendPacketToSystem", Map.of("packetData", out)));
        until(() -> got("onPacketReceived").stream().anyMatch(a -> Arrays.equals(out, (byte[]) ((Map<?, ?>) a).get("packetData"))));
        until(() -> ((Map<?, ?>) call("getVpnHealthStatus", null)).get("packetsWritten").equals(1L));
        // reply holds the health map from the last poll. Two reads and one write follow from the
        // loopback, with nothing dropped or queued.
        assertEquals(Map.of("isRunning", true, "isForwardingActive", true, "vpnServiceInstance", true,
                "packetsRead", 2L, "packetsWritten", 1L, "packetsDropped", 0L, "queuedPackets", 0,
                "keepaliveInterval", 240000L, "lastKeepaliveCheck", 0L), reply);
        assertEquals(Map.of("currentInterval", 240000L, "intervalMinutes", 4.0, "usingJobScheduler", true,
                "isRunning", true), call("getAdaptiveKeepaliveInfo", null));
        // Worked case: 20000 packets in one batch are more than the queue takes, so some are
        // dropped. Each packet is counted as either queued or dropped.
        Map<?, ?> b = (Map<?, ?>) call("sendPacketBatchToSystem", Map.of("packets", Collections.nCopies(20000, new byte[20])));
        assertEquals(20000, b.get("totalPackets"));
        assertTrue((int) b.get("droppedPackets") > 0);
        assertEquals(20000, (int) b.get("queuedPackets") + (int) b.get("droppedPackets"));
    }

    @Test
    public void keepaliveChecks() throws Exception {
        assertEquals("VPN_ERROR", call("manualReconnectAttempt", null));
        start();
        VpnKeepaliveJobService job = Robolectric.buildService(VpnKeepaliveJobService.class).create().get();
        JobScheduler js = job.getSystemService(JobScheduler.class);
        // Cancelled first, so the pending job awaited below can only come from this run
        // rescheduling itself.
        js.cancel(1001);
        assertTrue(job.onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        until(() -> shadowOf(job).getIsJobFinished() && !got("onKeepaliveCheck").isEmpty() && js.getPendingJob(1001) != null);
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        // The interval goes from 240000 ms to 480000 after this check. After the manual reconnect
        // it becomes 900000 rather than twice 480000, the same value as the job's period.
        assertEquals(480000L, ((Map<?, ?>) got("onKeepaliveCheck").get(0)).get("keepaliveInterval"));
        assertEquals(480000L, ((Map<?, ?>) call("getAdaptiveKeepaliveInfo", null)).get("currentInterval"));
        assertEquals(900000L, js.getPendingJob(1001).getIntervalMillis());
        assertEquals(true, call("manualReconnectAttempt", null));
        until(() -> got("onKeepaliveCheck").size() == 2);
        assertEquals(900000L, ((Map<?, ?>) got("onKeepaliveCheck").get(1)).get("keepaliveInterval"));
    }

    @Test
    public void destroyAnswersWhetherStopped() throws Exception {
        PrinorenVpnService s = start();
        // PENDING means no reply yet, though the service has already stopped running.
        assertEquals(PENDING, call("destroyVpnInterface", null));
        assertFalse(s.isVpnRunning());
        // Restarting within 500 ms makes the earlier destroy answer false once its 500 ms pass.
        s.onStartCommand(startIntent, 0, 9);
        idle(500);
        assertEquals(false, reply);
        call("destroyVpnInterface", null);
        // The answer comes 500 ms after the call: still pending at 499, true at 500.
        idle(499);
        assertEquals(PENDING, reply);
        idle(1);
        assertEquals(true, reply);
        // Destroying the self-stopped service clears the static instance.
        ServiceHost.run();
        assertNull(PrinorenVpnService.instance);
    }

    @Test
    public void stopVpnAndRevokeTearDown() throws Exception {
        for (int i = 0; i < 2; i++) {
            PrinorenVpnService s = start();
            JobScheduler js = s.getSystemService(JobScheduler.class);
            assertNotNull(js.getPendingJob(1001));
            // The first pass stops the VPN through a STOP_VPN intent and the second through
            // onRevoke. Both must cancel the job and end the service and its foreground state.
            if (i == 0) {
                app.startService(new Intent(app, PrinorenVpnService.class).setAction("STOP_VPN"));
                ServiceHost.run();
            } else s.onRevoke();
            assertFalse(s.isVpnRunning());
            assertNull(js.getPendingJob(1001));
            assertTrue(shadowOf(s).isStoppedBySelf() && shadowOf(s).isForegroundStopped());
            ServiceHost.run();
            assertNull(PrinorenVpnService.instance);
            // Forwarding stops asynchronously, so this is polled rather than asserted at once.
            until(() -> s.getVpnHealthStatus().get("isForwardingActive").equals(false));
        }
    }

    @Test
    public void autoConnectFlagReadOnBoot() throws Exception {
        assertEquals("VPN_ERROR", call("setAutoConnectOnBoot", true));
        start();
        assertEquals(true, call("setAutoConnectOnBoot", true));
        assertTrue(app.getSharedPreferences("vpn_prefs", 0).getBoolean("auto_connect_on_boot", false));
        List<String> reads = new ArrayList<>();
        Context ctx = new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                SharedPreferences p = super.getSharedPreferences(name, mode);
                // The proxy logs every SharedPreferences call as file/first argument=result, so
                // the log shows exactly what BootReceiver reads.
                return (SharedPreferences) Proxy.newProxyInstance(p.getClass().getClassLoader(),
                        new Class<?>[] {SharedPreferences.class}, (o, mt, a) -> {
                            Object r = mt.invoke(p, a);
                            reads.add(name + "/" + a[0] + "=" + r);
                            return r;
                        });
            }
        };
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        // The locked-boot broadcast reads nothing; only full boot completion reads the flag, and
        // only once.
        assertEquals(List.of(), reads);
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(List.of("vpn_prefs/auto_connect_on_boot=true"), reads);
    }
}
