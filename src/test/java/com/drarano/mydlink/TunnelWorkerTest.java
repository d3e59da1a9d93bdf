/*
 * Checks that TunnelWorker builds a tunnel to a storage device through a SignalServer and a
 * RelayServer on loopback, reports the outcome through its listener, and lets go of the
 * reservation on both servers once it is stopped. Each test calls start first, which brings up the
 * DrwsDevice, the relay and the site and a fresh worker whose listener turns every state change
 * into a "state code" string in the states queue. outcome then reads the first of those strings
 * past NOT_READY. The passing tunnels are then used for a real DRWS login through the worker's
 * local port. tearDown stops the worker before it closes the servers.
 */
package com.drarano.mydlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarano.mydlink.TunnelWorker.TunnelConnState;
import com.drarano.mydlink.TunnelWorker.TunnelConnType;
import com.drarano.mydlink.TunnelWorker.TunnelErrorCode;
import com.drarano.mydlink.entity.Device;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.DrwsDevice;
import standin.tunnel.RelayServer;
import standin.tunnel.SignalServer;

/**
 * T1 and T2 through TunnelWorker: the signalling site and the relay stand-ins on loopback, the
 * stand-in storage device behind the relay, and the DRWS login through the tunnel's local port.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelWorkerTest {

    /**
     * NO, DID and AUTH_KEY tie the three sides together: the site registers the device under them,
     * the relay attaches DID, and device() gives the worker the same number and key.
     */
    private static final int NO = 40001;
    private static final String DID = "PEER40001";
    private static final String AUTH_KEY = "ak40001";
    /**
     * Both the DrwsDevice's admin password and the Device's password, so the login through the
     * tunnel is accepted.
     */
    private static final String PASSWORD = "secret";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SignalServer signal;
    private RelayServer relay;
    private DrwsDevice storage;
    private TunnelWorker worker;
    /**
     * Filled on the worker's listener thread and drained by outcome on the test thread, hence a
     * blocking queue polled with a timeout.
     */
    private final LinkedBlockingQueue<String> states = new LinkedBlockingQueue<String>();

    /** Stand-ins on loopback: device on 127.0.0.1, signalling site on 127.0.0.4, relay on 127.0.0.5. */
    private SignalServer.SiteDevice start(boolean tcpRelay, int caps) throws Exception {
        // The storage device starts first because its port has to be known before sharePort is
        // filled in.
        storage = new DrwsDevice(tmp.newFolder("usb"), PASSWORD).start();
        relay = new RelayServer("127.0.0.5", tcpRelay, 80);
        // The relay is told that DID sits at the storage device's address, so a tunnel for that
        // peer ends at the DrwsDevice.
        relay.attachDevice(DID, "127.0.0.1");
        signal = new SignalServer("127.0.0.4", relay);
        SignalServer.SiteDevice site = signal.addDevice(NO, DID, AUTH_KEY, caps);
        int port = storage.getPort();
        // The first and third entries are the DrwsDevice's own port, which the SHAREPORT_HTTP
        // tunnel is expected to lead to.
        site.sharePort = new int[] {port, 4433, port, 4433};

        worker = TunnelWorker.newInstance(null);
        // Every test reaches the site through this address; signallingNot200IsUnexpectedContent
        // replaces it after start returns.
        worker.setSevAddress(signal.getAddress());
        worker.addTunnelWorkerListener(new TunnelWorker.OnTunnelWorkerListener() {
            public void onDeviceInfo(Device device) {
            }

            public void onTunnelState(Device device, TunnelConnState state, TunnelConnType type,
                    TunnelErrorCode code) {
                // The string form compared by the tests, for example "TUNNEL_CONN_STATE_READY
                // TUNNEL_ERROR_CODE_NO_ERROR".
                states.add(state + " " + code);
            }
        });
        return site;
    }

    /**
     * The worker's view of the device: its number and interface must match what start registered,
     * and its password is the one login sends.
     */
    private Device device() {
        Device device = new Device();
        device.set_mydlinkno(NO);
        device.set_interface(AUTH_KEY);
        device.set_site("signal.example");
        device.set_device_type(Device.DeviceType.ROUTER_DEVICE);
        device.set_online(true);
        device.set_device_password(PASSWORD);
        device.setServcType(160);
        return device;
    }

    /** The first state after NOT_READY. */
    private String outcome() throws InterruptedException {
        // Each poll waits up to 60 s; if no state comes, null is returned and the caller's
        // assertEquals fails instead of hanging.
        String state = states.poll(60, TimeUnit.SECONDS);
        // Any number of NOT_READY reports are skipped, so only the final state of the attempt is
        // compared.
        while (state != null && state.startsWith("TUNNEL_CONN_STATE_NOT_READY")) {
            state = states.poll(60, TimeUnit.SECONDS);
        }
        return state;
    }

    /** The DRWS login SharePortService makes through the tunnel, then a signed command. */
    private void login(Device device, int port) throws Exception {
        SettingInfo info = new SettingInfo();
        info.setId("admin");
        info.setPwd(device.get_device_password());
        info.setIp("127.0.0.1");
        info.setPort(port);
        DrwsProtocol drws = new DrwsProtocol();
        // init must return 1 for the login to count; listing the root with one entry then proves a
        // signed command also passes through the tunnel.
        assertEquals(1L, drws.init(info, new IDrwsListener() {
            public void taskCompleted(long taskID, String apiName, String resultXML) {
            }

            public void error(int errno, String msg) {
            }

            public void progress(int taskID, int progress) {
            }
        }));
        assertEquals(1, drws.listRoot().size());
    }

    private void awaitReleased(String bid) throws InterruptedException {
        // Polls up to 100 times every 100 ms, about 10 s, until neither the site nor the relay
        // holds the reservation; the asserts after the loop name which one still does.
        for (int i = 0; i < 100 && (signal.getReservation(bid) != null || relay.hasReservation(bid)); i++) {
            Thread.sleep(100);
        }
        assertNull(signal.getReservation(bid));
        assertFalse(relay.hasReservation(bid));
    }

    @After
    public void tearDown() throws Exception {
        // Each part is checked for null because start may have thrown before creating it; the
        // worker stops before the servers close under it.
        if (worker != null) {
            worker.stopTunnel();
        }
        if (signal != null) {
            signal.close();
        }
        if (relay != null) {
            relay.close();
        }
        if (storage != null) {
            storage.close();
        }
    }

    @Test
    public void t1_relayTunnelCarriesDrwsLoginAndStopReleasesKey() throws Exception {
        // TCP relay accepted and only CAP_AUTH_REQUIRED set, so the worker is expected to stay on
        // the plain relay.
        start(true, TunnelWorker.CAP_AUTH_REQUIRED);
        Device device = device();
        worker.createTunnel(device, TunnelConnType.TUNNEL_CONN_TYPE_RELAY);
        assertEquals("TUNNEL_CONN_STATE_READY TUNNEL_ERROR_CODE_NO_ERROR", outcome());

        // The local port the worker listens on for the share-port HTTP service; 0 would mean no
        // tunnel for it.
        int port = worker.getTunnel(TunnelWorker.TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP);
        assertNotEquals(0, port);
        login(device, port);

        // the tunnel keeps its key alive on the site (connectKey with the first keep-alive)
        String bid = device.getSystemConfig().getMyBid();
        // The reservation must exist here (getReservation is dereferenced); the loop waits up to
        // 10 s for the first keep-alive to be counted.
        for (int i = 0; i < 100 && signal.getReservation(bid).keeps == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(signal.getReservation(bid).keeps > 0);
        assertTrue(relay.hasReservation(bid));
        // The release is asynchronous, so awaitReleased polls rather than checking at once.
        worker.stopTunnel();
        awaitReleased(bid);
    }

    @Test
    public void t1_deviceNotReadyIsReported() throws Exception {
        // The site answers that the device isn't ready; the worker must report DEVICE_NOT_READY
        // and must not have reserved any bid.
        start(true, 0).ready = false;
        worker.createTunnel(device(), TunnelConnType.TUNNEL_CONN_TYPE_RELAY);
        assertEquals("TUNNEL_CONN_STATE_RELAY_ERROR TUNNEL_ERROR_CODE_DEVICE_NOT_READY", outcome());
        assertTrue(signal.getBids().isEmpty());
    }

    @Test
    public void t2_httpTunnelCarriesDrwsLoginWhenTcpRelayRefused() throws Exception {
        // The relay refuses TCP but the device advertises CAP_HTTP_TUNNEL, so READY is only
        // reached through the HTTP tunnel, as isUseHttpTunnel confirms.
        start(false, TunnelWorker.CAP_HTTP_TUNNEL | TunnelWorker.CAP_AUTH_REQUIRED);
        Device device = device();
        worker.createTunnel(device, TunnelConnType.TUNNEL_CONN_TYPE_RELAY);
        assertEquals("TUNNEL_CONN_STATE_READY TUNNEL_ERROR_CODE_NO_ERROR", outcome());
        assertTrue(device.getSystemConfig().isUseHttpTunnel());

        int port = worker.getTunnel(TunnelWorker.TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP);
        login(device, port);
        String bid = device.getSystemConfig().getMyBid();
        worker.stopTunnel();
        awaitReleased(bid);
    }

    @Test
    public void signallingNot200IsUnexpectedContent() throws Exception {
        start(true, 0);
        // With "/moved" appended to the site's address, the signalling request is expected to end
        // in UNEXPECTED_CONTENT rather than a connect timeout.
        worker.setSevAddress(signal.getAddress() + "/moved");
        worker.createTunnel(device(), TunnelConnType.TUNNEL_CONN_TYPE_RELAY);
        assertEquals("TUNNEL_CONN_STATE_RELAY_ERROR TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT", outcome());
    }

    @Test
    public void relayFailWithoutHttpCapIsTimeoutAndReleasesKey() throws Exception {
        start(true, 0);
        // the device is ready at the site but not connected to the relay: FETCH answers FAIL
        relay.detachDevice(DID);
        // The FETCH FAIL, with no CAP_HTTP_TUNNEL to fall back on, must end as CONNECT_TIMEOUT.
        worker.createTunnel(device(), TunnelConnType.TUNNEL_CONN_TYPE_RELAY);
        assertEquals("TUNNEL_CONN_STATE_RELAY_ERROR TUNNEL_ERROR_CODE_CONNECT_TIMEOUT", outcome());
        // No HTTP request reached the relay: without the capability the worker never tries the
        // HTTP tunnel.
        assertEquals(0, relay.getHttpRequests());
        // The bid is dropped at the site asynchronously after the failure; waits up to 10 s for
        // it.
        for (int i = 0; i < 100 && !signal.getBids().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(signal.getBids().isEmpty());
    }
}
