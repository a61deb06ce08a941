// Stand-in for the tun device, which Robolectric does not have: a shadow of VpnService.Builder.
// Its String overloads forward to the InetAddress ones, it keeps the last configuration for
// tests to read, and establish() gives a descriptor over a FIFO opened read and write: a loopback
// tun, where what the service writes comes back to its reader, and where a test or the start
// example writes packets as the system would (writePacket). As on a device, establish() gives null
// while the app does not hold the user's VPN consent (VpnService.prepare answers an Intent).
package tun;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The builder of the last interface established. */
    public static VpnService.Builder lastBuilder;
    /** The FIFO behind the last interface established. */
    public static File lastTun;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return realBuilder.addDnsServer(InetAddress.getByName(address));
    }

    /** The device asks its package manager whether an allowed or disallowed app exists. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        File fifo = File.createTempFile("tun", null);
        fifo.delete();
        fifo.deleteOnExit();
        if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
            throw new IOException("mkfifo failed");
        }
        lastBuilder = realBuilder;
        lastTun = fifo;
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** Writes one packet into the last tun, as the system does for traffic routed into it. */
    public static void writePacket(byte[] packet) throws IOException {
        try (FileOutputStream out = new FileOutputStream(lastTun)) {
            out.write(packet);
        }
    }
}
