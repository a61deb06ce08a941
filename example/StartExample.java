// The start example: Android launches MainActivity, then this plays the Dart app. Each line of
// the file named by -Dcalls is a method name, then optionally its JSON argument, sent on the
// "android_vpn_service" channel; the reply is printed, and so is each call the app makes to the
// Dart side. A line "tun [numbers]" writes that packet into the tun as the system would, and a
// line "consent" is the user granting the VPN consent dialog.
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.content.Intent;

import com.prinoren.vpn.MainActivity;

import host.ServiceHost;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tun.ShadowTunBuilder;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String CHANNEL = "android_vpn_service";

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = FlutterEngineCache.getInstance().get("main_engine").getDartExecutor().getBinaryMessenger();
        messenger.setDartHandler(CHANNEL, (call, result) -> {
            System.out.println("  dart <- " + call.method + " " + format(call.arguments));
            result.success(null);
        });
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 2);
            Object json = parts.length > 1 ? new JSONTokener(parts[1]).nextValue() : null;
            if (parts[0].equals("consent")) {
                // The user grants the VPN consent in the system dialog that requestVpnPermission opened.
                ShadowVpnService.setPrepareResult(null);
                Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
                shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, null);
            } else if (parts[0].equals("tun")) {
                ShadowTunBuilder.writePacket((byte[]) decode("packetData", json));
            } else {
                messenger.callPlatform(CHANNEL, new MethodCall(parts[0], decode(null, json)), new MethodChannel.Result() {
                    @Override
                    public void success(Object value) {
                        System.out.println("  reply: " + format(value));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        System.out.println("  error: " + errorCode + " " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println("  notImplemented");
                    }
                });
            }
            ServiceHost.settle(600);
        }
    }

    /** JSON as the standard codec hands it: numbers under packetData, or each item under packets, become a byte[]. */
    private static Object decode(String key, Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String name = keys.next();
                map.put(name, decode(name, ((JSONObject) json).get(name)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if ("packetData".equals(key)) {
                byte[] bytes = new byte[array.length()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) array.getInt(i);
                }
                return bytes;
            }
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(decode("packets".equals(key) ? "packetData" : null, array.get(i)));
            }
            return list;
        }
        return json;
    }

    private static String format(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            int[] unsigned = new int[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                unsigned[i] = bytes[i] & 0xFF;
            }
            return Arrays.toString(unsigned);
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append("=").append(format(entry.getValue()));
            }
            return text.append("}").toString();
        }
        return String.valueOf(value);
    }
}
