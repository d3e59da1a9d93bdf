/*
 * One test drives the older cloud device list. A device server, a relay and a signalling server
 * start on loopback addresses and are registered with each other. The offline row must open
 * nothing, and the online row must lead through the tunnel to a logged-in Main whose settings
 * point at a local tunnel port. The servers are closed after the test through the open list.
 */
package com.drarano.srd1.app.shareport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.srd1.app.shareport.page.DevicePage;

import org.junit.Test;

import java.util.concurrent.Callable;

import standin.device.DrwsDevice;
import standin.publicip.PublicIpService;
import standin.tunnel.RelayServer;
import standin.tunnel.SignalServer;

/**
 * L2: the older device list, opened by the login page's cloud sign-in, connects to a cloud device
 * through the relay tunnel.
 */
public class DevicePageTest extends AppTest {

    @Test
    public void l2_anOnlineCloudDeviceIsReachedThroughTheTunnelAndMainOpens() throws Exception {
        // the account's online device (stubs/cloud/accounts.json: 30000001, key a30000001, password
        // admin) behind the relay, its signalling site signal.example
        DrwsDevice nas = device("127.0.0.1", "admin", "NAS-1", MAC);
        final RelayServer relay = new RelayServer("127.0.0.5", true, 0);
        // The signalling server is built with the relay, so the relay must exist first.
        final SignalServer signal = new SignalServer("127.0.0.4", 80, relay);
        // Closed after the test: the signalling server first, then the relay it was built on.
        open.add(new AutoCloseable() {
            public void close() {
                signal.close();
                relay.close();
            }
        });
        // The peer id given to the relay must equal the one in the site entry, or the two cannot
        // be joined.
        relay.attachDevice("PEER30000001", "127.0.0.1");
        signal.addDevice(30000001, "PEER30000001", "a30000001", TunnelWorker.CAP_AUTH_REQUIRED).sharePort =
                new int[] { nas.getPort(), 4433, nas.getPort(), 4433 };
        open.add(MydlinkLoginPageV21Test.legacyCloud());
        open.add(new PublicIpService());

        final DevicePage list = MydlinkLoginPageV21Test.cloudDevices("owner@example.com", "cloud-pass1");
        AppRun.idle(500);
        ListView devices = (ListView) list.findViewById(R.id.listDevice);
        // the offline device is not connected to
        shadowOf(devices).performItemClick(1);
        AppRun.idle(200);
        // No dialog opens for the offline row.
        assertNull(AppRun.dialog());

        shadowOf(devices).performItemClick(0);
        // Up to 40000 ms for the list to start its next activity, since the tunnel is made before
        // Main opens.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(list).peekNextStartedActivity() != null;
            }
        }, 40000));
        // 4 is the link state that Main20RemoteTest's awaitLinked names for a tunnel.
        assertEquals(4, FM.getLinkState());
        assertTrue(list.isFinishing());
        final Main main = next(list, Main.class);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MainTest.loggedIn(main);
            }
        }, 20000));
        System.out.println("Main shows: " + AppRun.screen(main));
        assertEquals("127.0.0.1", FM.getInstance().getSettingInfo().getIp());
        assertTrue(FM.getInstance().getSettingInfo().getPort() != nas.getPort());
    }
}
