package com.prinoren.vpn;

import static java.util.Arrays.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import org.junit.Test;

public class NativePacketProcessorTest {
    final NativePacketProcessor np = new NativePacketProcessor();

    static byte[] ip(int size, int proto, int... b20) {
        byte[] p = new byte[size];
        p[0] = 0x45;
        p[9] = (byte) proto;
        for (int i = 0; i < b20.length; i++) p[20 + i] = (byte) b20[i];
        return p;
    }

    @Test
    public void nothingIsClaimedNatively() {
        byte[] dns = ip(60, 17, 0xC3, 0x50, 0, 53);
        byte[] v6 = ip(60, 17, 0, 53, 0, 53);
        v6[0] = 0x60;
        assertEquals(asList(false, false, false, false, false),
                np.processBatch(asList(dns, ip(300, 17, 0, 68, 0, 67), ip(40, 1, 8), ip(19, 17), v6)));
        var buf = ByteBuffer.wrap(dns);
        assertEquals(0, np.processPacketWithNative(buf));
        assertFalse(buf.hasRemaining());
    }

    @Test
    public void quickInspect() {
        byte[] p = ip(40, 17, 0xCF, 0x08, 0, 53, 0, 12, 0, 0, 1, 2, 3, 4, 9, 9, 9, 9);
        p[12] = (byte) 192; p[13] = (byte) 168; p[15] = 1; p[16] = 10; p[19] = 53;
        var i = np.quickInspect(p);
        assertEquals(17, i.getProtocol());
        assertEquals(53000, i.getSourcePort());
        assertEquals(53, i.getDestPort());
        assertEquals("192.168.0.1", i.getSourceIp());
        assertEquals("10.0.0.53", i.getDestIp());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, i.getPayload());

        p[25] = 30;
        assertEquals(0, np.quickInspect(p).getPayload().length);
        p[9] = 6;
        assertEquals(53, np.quickInspect(p).getDestPort());
        assertNull(np.quickInspect(new byte[19]));
        p[0] = 0x60;
        assertNull(np.quickInspect(p));
    }
}
