/*
 * Base of the app's Robolectric tests. Before each test it prepares the system through
 * AppRun.system and starts an MdnsResponder; device adds DrwsDevice instances that the responder
 * announces and that are closed with it. After each test it waits for the app's MdnsMonitor
 * threads, ends the bound services and closes everything in open. startMain20, next and
 * returnResult drive the activities the way the launcher and the system would.
 */
package com.drarano.srd1.app.shareport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.drarano.srd1.lib.protocol.mdns.MdnsMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.device.DrwsDevice;
import standin.device.MdnsResponder;

/**
 * The app's tests start Main20 as the launcher does, with stand-in storage devices on loopback
 * announced by the stand-in mDNS responder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSleepingSystemClock.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The MAC the tests give their devices when they don't need a particular one.
     */
    static final String MAC = "00:11:22:33:44:55";

    /**
     * Closed in the order added, so the responder closes before the devices added after it.
     */
    final List<AutoCloseable> open = new ArrayList<AutoCloseable>();
    MdnsResponder mdns;

    @Before
    public void startStandIns() throws Exception {
        AppRun.system();
        mdns = new MdnsResponder().start();
        open.add(mdns);
        mdns.pointMonitorHere();
    }

    @After
    public void stopStandIns() throws Exception {
        // the app's mDNS searches end on their own timeout: let them, before the next test
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits up to 20 s for every live MdnsMonitor thread to end; the result of the
                // wait is not checked, so teardown goes on either way.
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (t instanceof MdnsMonitor && t.isAlive())
                        return false;
                return true;
            }
        }, 20000);
        // Services end before the devices they may still be talking to are closed.
        AppRun.end();
        for (AutoCloseable c : open)
            c.close();
    }

    /**
     * A stand-in storage device on the given loopback address, announced by mDNS; its /common
     * page also on the given fixed ports (8182 for the device list: run in a private network).
     */
    DrwsDevice device(String address, String adminPassword, String model, String mac, int... commonPorts)
            throws Exception {
        File root = tmp.newFolder();
        // Every device has a Music folder from the start.
        new File(root, "Music").mkdir();
        // Port 0 lets the system pick a free port for the device's own server; the common ports
        // are fixed in addition to it.
        DrwsDevice d = new DrwsDevice(root, adminPassword).bind(address, 0).model(model).mac(mac)
                .commonPorts(commonPorts).start();
        open.add(d);
        mdns.add(d);
        return d;
    }

    /** Main20 started from the launcher, run until its flow settles on the carousel. */
    Main20 startMain20() throws Exception {
        // setup takes the activity through create, start and resume and makes it visible; the wait
        // below gives up after 30 s without failing, so callers check the state themselves.
        final Main20 main = Robolectric.buildActivity(Main20.class).setup().get();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return settled(main);
            }
        }, 30000);
        return main;
    }

    /** The flow has ended: the searching overlay is gone, or a notice waits for the user. */
    static boolean settled(Main20 main) {
        // Settled when the loading overlay is not VISIBLE or when a dialog is showing on top of
        // it.
        return main.mProgLoading.getVisibility() != View.VISIBLE || AppRun.dialog() != null;
    }

    static boolean unlocked(Main20 main) {
        // Unlocked needs all three: FM.getLinkState() is 1, the category lock is off and the
        // loading overlay is hidden.
        return FM.getLinkState() == 1 && !main.mCategoryLock && main.mProgLoading.getVisibility() != View.VISIBLE;
    }

    /** The activity the given one started last, run through its lifecycle. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Peeked first so a wrong or missing start can be named in the error before the intent is
        // consumed.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(cls.getName()))
            throw new AssertionError("started " + intent + ", not " + cls.getSimpleName());
        // getNextStartedActivity consumes the intent, so a later peek sees only what the activity
        // starts afterwards.
        return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Hands a finished activity's result back to the one that started it, as the system does. */
    static void returnResult(Activity from, Activity to) {
        Intent started = from.getIntent();
        // The request is the intent the finished activity was started with, which Robolectric
        // matches to the starter's record to find the request code.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
