package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingWorkerTest {

    @Test
    public void protocolParseTakesVersionsUpToOne() {
        assertEquals(PingWorker.Protocol.UDP, PingWorker.Protocol.parse("rping/udp/1"));
        assertEquals(PingWorker.Protocol.UDP, PingWorker.Protocol.parse("rping/udp/0"));
        assertNull(PingWorker.Protocol.parse("rping/udp/2"));
        assertNull(PingWorker.Protocol.parse("rping/udp"));
        assertNull(PingWorker.Protocol.parse("rping/udp/x"));
        assertNull(PingWorker.Protocol.parse("rping/tcp/1"));
    }
}
