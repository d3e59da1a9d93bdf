/*
 * Exercises OpenApiHelper against a CloudService HTTP server that is started for each test with
 * its ACCOUNTS. Each helper call returns the AsyncTask it started. The helper reports to its
 * registered IEventOpenApi listener, which is the test itself, and that listener appends every
 * CmdRsp to answers. answerOf idles the main looper and looks for the answer whose handle is that
 * task, so answers are matched by task rather than by the order they arrive in.
 */
package com.drarano.framework.protocol.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.drarano.framework.protocol.openapi.data.DevInfoParam;
import com.drarano.framework.protocol.openapi.data.DeviceInfo;
import com.drarano.framework.protocol.openapi.data.DeviceListInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudService;

/**
 * O1 through OpenApiHelper as GetMyDlinkList and Main20 call it, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenApiHelperTest implements IEventOpenApi {
    /**
     * Replaced in the invalid-token test, which restarts the service partway through.
     */
    private CloudService cloud;
    private OpenApiHelper api;
    /**
     * Filled by onOpenApiRcv and searched by answerOf; it is never cleared, so each search scans
     * every answer of the test so far.
     */
    private final List<OpenApiUtils.CmdRsp> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        cloud = new CloudService(CloudService.ACCOUNTS);
        cloud.start();
        api = newHelper();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Override
    public void onOpenApiRcv(int retCode, Object data) {
        answers.add((OpenApiUtils.CmdRsp) data);
    }

    private OpenApiHelper newHelper() {
        // Registers the test as listener, so answers from every helper built here land in the same
        // list.
        OpenApiHelper helper = new OpenApiHelper(RuntimeEnvironment.getApplication(),
                OpenApiHelper.APP_VER.LITE_RETAIL);
        helper.regListener(this);
        return helper;
    }

    /** The answer whose handle is the task, as GetMyDlinkList matches it. */
    private OpenApiUtils.CmdRsp answerOf(AsyncTask<?, ?, ?> task, int rspId) throws Exception {
        // Polls for up to 20 seconds: each round idles the main looper to deliver finished tasks,
        // scans for a match and then sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (OpenApiUtils.CmdRsp rsp : answers) {
                if (task.equals(rsp.getHandle())) {
                    // The response id is checked once the handle matches, so a wrong id fails at
                    // once instead of timing out.
                    assertEquals(rspId, rsp.getRspId());
                    return rsp;
                }
            }
            Thread.sleep(20);
        }
        fail("no answer to " + rspId);
        // Never reached, because fail throws; the method still needs a return statement.
        return null;
    }

    private UserData signIn(OpenApiHelper helper, String email, String pwd) throws Exception {
        // Signs in with response id 1019 and requires error code 200; the data object is the
        // UserData with the token, API site and account flags.
        OpenApiUtils.CmdRsp rsp = answerOf(
                helper.getUserTokenByUserPass("openapi.cloud.example", email, pwd, 1019), 1019);
        assertEquals(200, rsp.getErrCode());
        return (UserData) rsp.getDataObj();
    }

    @Test
    public void o1_signInListDevicesAndTheirInfo() throws Exception {
        UserData user = signIn(api, "owner@example.com", "cloud-pass1");
        // The API site comes back per account; the verification test gets a different site for its
        // account.
        assertEquals("usapi.cloudsite.example", user.getApiSite());
        assertFalse(user.getUserToken().isEmpty());
        assertTrue(user.getEmailVerified());
        assertFalse(user.getAccountExpired());

        // The device list and device info use response ids 1007 and 1008, and the info request is
        // built from each listed device's mac, model and id.
        OpenApiUtils.CmdRsp list = answerOf(api.getDeviceList(1007), 1007);
        assertEquals(200, list.getErrCode());
        ArrayList<DeviceListInfo> listInfos = (ArrayList) list.getDataObj();
        assertEquals(2, listInfos.size());
        assertEquals("30000001", listInfos.get(0).getMydlink_id());
        assertEquals("001122334455", listInfos.get(0).getMac());
        assertEquals("NAS-1", listInfos.get(0).getDevice_model());

        List<DevInfoParam> params = new ArrayList<DevInfoParam>();
        for (DeviceListInfo l : listInfos) {
            DevInfoParam p = new DevInfoParam();
            p.setMac(l.getMac());
            p.setDevModel(l.getDevice_model());
            p.setMydlinkId(l.getMydlink_id());
            params.add(p);
        }
        OpenApiUtils.CmdRsp info = answerOf(api.getDeviceInfo(params, 1008), 1008);
        assertEquals(200, info.getErrCode());
        ArrayList<DeviceInfo> infos = (ArrayList) info.getDataObj();
        assertEquals(2, infos.size());
        DeviceInfo first = infos.get(0);
        // The id and the public port come back as strings and are compared as numbers.
        assertEquals(30000001, Integer.parseInt(first.getMydlinkId()));
        assertEquals("Home NAS", first.getDeviceName());
        assertEquals("a30000001", first.getAuth_key());
        assertEquals("admin", first.getDevicePassword());
        assertEquals(8181, Integer.parseInt(first.getPublicPort()));
        assertEquals("signal.example", first.getSignal_addr());
        assertTrue(first.isOnline());
        // The second device reports an empty public port and is offline.
        assertEquals("", infos.get(1).getPublicPort());
        assertFalse(infos.get(1).isOnline());
    }

    @Test
    public void o1_aPasswordBeyondAsciiIsHashedWhole() throws Exception {
        // A password with a character outside ASCII must still sign in and yield a token.
        assertFalse(signIn(api, "traveller@example.com", "cloud-p\u00e4ss5").getUserToken().isEmpty());
    }

    @Test
    public void o1_reSendTheVerificationEmail() throws Exception {
        UserData user = signIn(api, "unverified@example.com", "cloud-pass2");
        assertFalse(user.getEmailVerified());
        assertEquals("euapi.cloudsite.example", user.getApiSite());

        // Main20 re-sends through a helper of its own, with the stored site and token
        OpenApiHelper other = newHelper();
        // The second helper registers the same listener, so its answer is still found by its own
        // task handle.
        OpenApiUtils.CmdRsp rsp = answerOf(other.reSendEmail(user.getApiSite(), user.getUserToken(), 1001), 1001);
        assertEquals(200, rsp.getErrCode());
        // The service's outbox must record exactly one mail, sent to this account's address.
        assertEquals("[unverified@example.com]", cloud.outbox().toString());
    }

    @Test
    public void o1_anInvalidTokenIsAnswered414() throws Exception {
        signIn(api, "owner@example.com", "cloud-pass1");
        // a new service holds none of the tokens the old one issued
        cloud.stop();
        cloud = new CloudService(CloudService.ACCOUNTS);
        cloud.start();

        // The helper still holds the old token, which the new service rejects with 414.
        assertEquals(414, answerOf(api.getDeviceList(1007), 1007).getErrCode());
    }

    @Test
    public void o1_wrongPasswordIsAnErrorAnswerNotAThrow() throws Exception {
        AsyncTask<?, ?, ?> task = api.getUserTokenByUserPass("openapi.cloud.example",
                "owner@example.com", "wrong", 1019);
        OpenApiUtils.CmdRsp rsp = answerOf(task, 1019);
        // Even on failure the answer carries the task as its handle, with error code 400 and an
        // IllegalAccessException as data instead of a thrown exception.
        assertSame(task, rsp.getHandle());
        assertEquals(400, rsp.getErrCode());
        assertTrue(rsp.getDataObj() instanceof IllegalAccessException);
    }
}
