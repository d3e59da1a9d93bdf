/*
 * Checks DDNSCtl.asyncQuery: a known name yields its IPv4 address and an unknown one an error.
 * Each result reaches the listener once, from a thread other than the one that built the test.
 */
package com.drarano.srd1.lib.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * P7: asyncQuery resolves off the calling thread and calls the listener once.
 */
@RunWith(RobolectricTestRunner.class)
public class DDNSCtlTest {
    /**
     * Capacity 4 leaves room for stray extra callbacks, so the second poll can catch them.
     */
    final BlockingQueue<String> results = new ArrayBlockingQueue<String>(4);
    /**
     * Taken when the test instance is built; each callback records whether it ran on another
     * thread.
     */
    final Thread caller = Thread.currentThread();
    final IDDNSListener listener = new IDDNSListener() {
        public void error(String sErr) {
            results.add("error " + (Thread.currentThread() != caller));
        }

        public void IpAddressRsp(String ip) {
            results.add(ip + " " + (Thread.currentThread() != caller));
        }
    };

    @Test
    public void p7_resolveDdnsNameToIpv4() throws Exception {
        new DDNSCtl().asyncQuery("nas.ddns.example", 3000, listener);
        assertEquals("127.0.0.1 true", results.poll(5, TimeUnit.SECONDS));
        // A further 200 ms with nothing more shows there was a single callback.
        assertEquals(null, results.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void unknownNameGivesError() throws Exception {
        new DDNSCtl().asyncQuery("missing.ddns.example", 3000, listener);
        assertEquals("error true", results.poll(5, TimeUnit.SECONDS));
        assertEquals(null, results.poll(200, TimeUnit.MILLISECONDS));
    }
}
