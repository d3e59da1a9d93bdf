/*
 * Starts two DrwsDevices on different loopback addresses and an MdnsResponder announcing both. It
 * runs MdnsMonitor until one reply per device arrives or an error is reported. For each reply it
 * checks the instance name and port, then asks the device's common info for model and MAC. The
 * handler, the polling loop and the final sorted set keep the result independent of the order the
 * replies arrive in.
 */
package com.drarano.srd1.lib.protocol.mdns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.net.DLinkDeviceInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import standin.device.DrwsDevice;
import standin.device.MdnsResponder;

/**
 * P6: the monitor asks for the service as CheckMdns does, follows the PTR to the instance and
 * reports one packet per device; the device's /common gives model and MAC.
 */
@RunWith(RobolectricTestRunner.class)
public class MdnsMonitorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Everything started here, closed in tearDown even when an assert fails.
     */
    final List<AutoCloseable> open = new ArrayList<AutoCloseable>();

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable c : open)
            c.close();
    }

    @Test
    public void p6_queryFindsEachDeviceAndCommonGivesModelAndMac() throws Exception {
        DrwsDevice nas1 = new DrwsDevice(tmp.newFolder(), "pw").bind("127.0.0.1", 0).model("NAS-1")
                .mac("00:11:22:33:44:01").commonPorts(8182).start();
        open.add(nas1);
        DrwsDevice nas2 = new DrwsDevice(tmp.newFolder(), "pw").bind("127.0.0.10", 0).model("NAS-2")
                .mac("00:11:22:33:44:02").commonPorts(8182).start();
        open.add(nas2);
        MdnsResponder responder = new MdnsResponder().add(nas1).add(nas2).start();
        open.add(responder);
        responder.pointMonitorHere();

        final List<MdnsPacket> found = new ArrayList<MdnsPacket>();
        final List<String> errors = new ArrayList<String>();
        // An array so the anonymous handler can reach the monitor, which is assigned after the
        // handler is created.
        final MdnsMonitor[] monitor = new MdnsMonitor[1];
        monitor[0] = new MdnsMonitor(RuntimeEnvironment.getApplication(), new MdnsHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Queries only after the monitor reports it is ready.
                if (msg.what == MDNS_READY)
                    monitor[0].submitQuery("_http._tcp.local");
                else if (msg.what == MDNS_RSP)
                    found.add((MdnsPacket) msg.obj);
                else if (msg.what == MDNS_ERR)
                    errors.add((String) msg.obj);
            }
        });
        monitor[0].start();
        long end = System.currentTimeMillis() + 20000;
        // Stops at two packets, at the first error, or after 20 seconds.
        while (found.size() < 2 && errors.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Asks the monitor thread to quit and waits up to 5 seconds for it.
        monitor[0].submitQuit();
        monitor[0].join(5000);

        // Compared with an empty list so that a failure prints the error texts.
        assertEquals(new ArrayList<String>(), errors);
        Set<String> seen = new TreeSet<String>();
        for (MdnsPacket p : found) {
            assertEquals(MdnsResponder.INSTANCE, p.getName());
            String ip = p.getAddress().getHostAddress();
            // Each reply's port must be that of the device at the reply's address.
            assertEquals(ip.equals("127.0.0.1") ? nas1.getPort() : nas2.getPort(), p.getPort());
            DLinkDeviceInfo info = CommonFun.getDLinkDeviceInfo(ip, 8182);
            seen.add(ip + " " + info.model + " " + info.mac);
        }
        assertEquals("[127.0.0.1 NAS-1 00:11:22:33:44:01, 127.0.0.10 NAS-2 00:11:22:33:44:02]", seen.toString());
    }
}
