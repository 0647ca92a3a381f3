/*
 * Robolectric tests for the Volley requests of FromHttp against a StandInServer. Each request is
 * given an Answer, which keeps the parsed response or the Volley error delivered on the main
 * looper; the test then polls for it. The logIn helper, also used by ApiRequestTest, asks for a
 * code, logs in with the code the server recorded, and stores the session in SharedPrefHelper.
 * Later requests depend on that stored token. The tests cover device check and bind, app info and
 * download, upgrade and advert checks, log upload, the logout that follows a token error, and how
 * server codes differ from transport errors.
 */
package com.valdatec.watch.app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.SparseArray;

import com.android.volley.VolleyError;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.activity.FirstActivity;
import com.valdatec.watch.app.bean.db.RstUserAppInfo;
import com.valdatec.watch.app.network.entity.RspBaseEntity;
import com.valdatec.watch.app.network.entity.RstAdverInfo;
import com.valdatec.watch.app.network.entity.RstAppDownload;
import com.valdatec.watch.app.network.entity.RstBindDevice;
import com.valdatec.watch.app.network.entity.RstCheckUpgrade;
import com.valdatec.watch.app.network.entity.RstLocalNewAppInfo;
import com.valdatec.watch.app.network.entity.RstLogin;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.stubs.server.MaiPackage;
import com.valdatec.watch.stubs.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The jobs that run through FromHttp (Volley, FromRequest) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FromHttpTest {

    /** Keeps what FromRequest delivers on the main looper. */
    static class Answer<T> extends FromResponse<T> {
        /**
         * At most one of value or error is expected per request; arrived() is true once either is
         * set.
         */
        T value;
        VolleyError error;

        @Override
        public void onResponse(T t) {
            value = t;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
        }

        boolean arrived() {
            return value != null || error != null;
        }

        /**
         * Polls for about 5 s. The assertion message carries the error, so a transport failure
         * shows its cause. A server error code still counts as arrived, because it comes through
         * onResponse inside value.
         */
        T await() throws InterruptedException {
            for (int i = 0; i < 250 && !arrived(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertNotNull("no answer: " + error, value);
            return value;
        }
    }

    StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        server = TestEnv.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in as LoginVerificationActivity does: code, login, then the session into the prefs. */
    static RstLogin logIn(StandInServer server, String phone) throws InterruptedException {
        // The empty {} body makes an anonymous subclass. This keeps the full type argument, such
        // as RspBaseEntity<String>, in the class's generic superclass, where reflection can read
        // it despite erasure.
        Answer<RspBaseEntity<String>> code = new Answer<RspBaseEntity<String>>() {};
        FromHttp.getInstance().getLoginCode(phone, code);
        assertEquals(NetCode.NC_SUCCESS.getCode(), code.await().getCode());

        Answer<RspBaseEntity<RstLogin>> login = new Answer<RspBaseEntity<RstLogin>>() {};
        // lastCode gives the code the server issued for this phone, as a user would type it from
        // the message.
        FromHttp.getInstance().login(phone, server.lastCode(phone), login);
        RstLogin data = login.await().getData();
        // The same four values the app keeps for a session. Later requests in these tests read the
        // token from here.
        SharedPrefHelper.saveLoginSuccess();
        SharedPrefHelper.saveToken(data.getToken());
        SharedPrefHelper.saveDId(data.getDid());
        SharedPrefHelper.saveUId(data.getUid());
        return data;
    }

    @Test
    public void phoneLoginWithTheCodeTheServerSent() throws Exception {
        RstLogin login = logIn(server, "13800000000");
        assertEquals(server.tokenOf("13800000000"), login.getToken());
        assertTrue(login.getUid() > 0);
        // A new account has no device bound yet, so its device id comes back empty.
        assertEquals("", login.getDid());
    }

    @Test
    public void checksAndBindsTheScannedWatchWithTheToken() throws Exception {
        logIn(server, "13800000000");
        // The device must be known to the server before it can be checked and bound.
        server.addDevice("MW-1234");

        Answer<RspBaseEntity<String>> check = new Answer<RspBaseEntity<String>>() {};
        FromHttp.getInstance().checkDeviceAvailable("MW-1234", check);
        assertEquals(NetCode.NC_SUCCESS.getCode(), check.await().getCode());

        Answer<RspBaseEntity<RstBindDevice>> bind = new Answer<RspBaseEntity<RstBindDevice>>() {};
        FromHttp.getInstance().bindDevice("MW-1234", bind);
        assertEquals(NetCode.NC_SUCCESS.getCode(), bind.await().getCode());
        // The bind request must carry the token that logIn saved, sent as its "token" parameter.
        assertEquals(SharedPrefHelper.getToken(), server.requests("/device/bind.do").get(0).get("token"));
    }

    @Test
    public void appInfoAndDownloadOfTheWatchApps() throws Exception {
        logIn(server, "13800000000");
        SharedPrefHelper.saveDId("MW-1234");
        server.addPackage("clock.MAI", MaiPackage.build(0x1201, 3, "Clock", 1, 1, "uuid-clock", new byte[]{1, 2, 3}));
        server.addPackage("steps.MAI", MaiPackage.build(0x1202, 7, "Steps", 2, 1, "uuid-steps", new byte[]{4}));

        // Maps an app id to the version installed on the watch. The clock is at 1 while the server
        // holds 3.
        SparseArray<Integer> installed = new SparseArray<Integer>();
        installed.put(0x1201, 1);
        installed.put(0x1202, 7);
        Answer<RspBaseEntity<ArrayList<RstUserAppInfo>>> info = new Answer<RspBaseEntity<ArrayList<RstUserAppInfo>>>() {};
        FromHttp.getInstance().getAppInfo(installed, info);
        List<RstUserAppInfo> apps = info.await().getData();
        assertEquals(2, apps.size());
        assertEquals(0x1201, apps.get(0).getIntAppid());
        assertEquals("Clock", apps.get(0).getAppname());
        assertEquals(3, (int) apps.get(0).getAppversion());
        // The request lists ids as comma-separated decimals, 0x1201 = 4609 and 0x1202 = 4610, with
        // versions "1,7" in the same order.
        assertEquals("4609,4610", server.requests("/app/appinfo.do").get(0).get("appid"));
        assertEquals("1,7", server.requests("/app/appinfo.do").get(0).get("versionid"));
        // no apps at all: asked with empty lists instead of throwing
        Answer<RspBaseEntity<ArrayList<RstUserAppInfo>>> none = new Answer<RspBaseEntity<ArrayList<RstUserAppInfo>>>() {};
        FromHttp.getInstance().getAppInfo(new SparseArray<Integer>(), none);
        none.await();
        // The second recorded request, the one with no apps, sends an empty appid.
        assertEquals("", server.requests("/app/appinfo.do").get(1).get("appid"));

        Answer<RspBaseEntity<RstAppDownload>> download = new Answer<RspBaseEntity<RstAppDownload>>() {};
        // Asks by the decimal id 4609, which is the clock package added above.
        FromHttp.getInstance().getAppDownload("4609", download);
        RstAppDownload file = download.await().getData();
        assertEquals(3, file.getAppversion());
        // The bytes fetched from the returned URL must equal the package file kept in the server's
        // folder.
        assertArrayEquals(Files.readAllBytes(new File(server.getFolder(), "clock.MAI").toPath()),
                read(file.getFile_url()));
    }

    @Test
    public void updateAndAdvertChecks() throws Exception {
        logIn(server, "13800000000");
        server.addPackage("os.MAI", MaiPackage.build(2560, 0x0120, "WOS", 0, 1, "uuid-os", new byte[]{9}));
        server.addPhoneRelease(12, "1.2", "fixes", null);
        server.addAdvert("Sale", "http://img/bg.png", "http://shop/", "2024-01-01", "2099-01-01", 3, 60);

        Answer<RspBaseEntity<RstCheckUpgrade>> os = new Answer<RspBaseEntity<RstCheckUpgrade>>() {};
        FromHttp.getInstance().checkWOSUpgrade("272", os);
        // The version reported is the one built into os.MAI.
        assertEquals(0x0120, os.await().getData().getVersion());

        Answer<RspBaseEntity<RstLocalNewAppInfo>> phone = new Answer<RspBaseEntity<RstLocalNewAppInfo>>() {};
        FromHttp.getInstance().checkAppVersion(phone);
        // 12 is the app code of the phone release added above.
        assertEquals(12, phone.await().getData().getUsAppCode());

        // the advert id the app already holds goes along, so only a newer advert comes back
        Answer<RspBaseEntity<RstAdverInfo>> advert = new Answer<RspBaseEntity<RstAdverInfo>>() {};
        FromHttp.getInstance().getAdverInfo(advert);
        RstAdverInfo ad = advert.await().getData();
        assertEquals("Sale", ad.getTitle());
        // Saving the advert makes a second query return no data.
        SharedPrefHelper.saveAdverInfo(ad);
        Answer<RspBaseEntity<RstAdverInfo>> again = new Answer<RspBaseEntity<RstAdverInfo>>() {};
        FromHttp.getInstance().getAdverInfo(again);
        assertNull(again.await().getData());
    }

    @Test
    public void uploadsEveryLogFileOfTheFolder() throws Exception {
        File folder = Files.createTempDirectory("phone-logs").toFile();
        Files.write(new File(folder, "a.log").toPath(), "first".getBytes("UTF-8"));
        Files.write(new File(folder, "b.log").toPath(), "second".getBytes("UTF-8"));

        // uploadLog takes no callback, so the test polls the server's received files for about 5 s
        // without idling the looper. It expects a.log before b.log.
        FromHttp.getInstance().uploadLog(folder.getAbsolutePath());
        for (int i = 0; i < 250 && server.uploadedLogs().size() < 2; i++) {
            Thread.sleep(20);
        }
        List<File> logs = server.uploadedLogs();
        assertEquals(2, logs.size());
        assertEquals("first", new String(Files.readAllBytes(logs.get(0).toPath()), "UTF-8"));
        assertEquals("second", new String(Files.readAllBytes(logs.get(1).toPath()), "UTF-8"));
    }

    @Test
    public void aTokenErrorLogsOutAndRestartsTheApp() throws Exception {
        String first = logIn(server, "13800000000").getToken();
        // The second login voids the first token. Writing the old token back makes the next
        // request carry a token the server rejects.
        logIn(server, "13800000000"); // signed in again elsewhere: the first token is void
        SharedPrefHelper.saveToken(first);

        Answer<RspBaseEntity<String>> check = new Answer<RspBaseEntity<String>>() {};
        FromHttp.getInstance().checkDeviceAvailable("MW-1234", check);
        // Waits until the logout clears the login state.
        for (int i = 0; i < 250 && SharedPrefHelper.getLoginState(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertFalse(SharedPrefHelper.getLoginState());
        assertEquals("", SharedPrefHelper.getToken());
        assertFalse(check.arrived()); // the caller never hears of it
        // The app restarts at FirstActivity. The mask checks that FLAG_ACTIVITY_CLEAR_TASK is set,
        // whatever other flags are.
        Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void serverCodesReachTheCallerAndTransportErrorsTheErrorListener() throws Exception {
        Answer<RspBaseEntity<String>> code = new Answer<RspBaseEntity<String>>() {};
        FromHttp.getInstance().getLoginCode("13800000000", code);
        code.await();
        Answer<RspBaseEntity<RstLogin>> wrong = new Answer<RspBaseEntity<RstLogin>>() {};
        // Prefixing "x" makes the code wrong while keeping it tied to a real request.
        FromHttp.getInstance().login("13800000000", "x" + server.lastCode("13800000000"), wrong);
        RspBaseEntity<RstLogin> rsp = wrong.await();
        // A server error code arrives as a normal response, with its code set and no data.
        assertEquals(NetCode.NC_ERROR_LOGIN_CODE.getCode(), rsp.getCode());
        assertNull(rsp.getData());
        // The message of this code is the nc_10101 string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nc_10101),
                NetCode.NC_ERROR_LOGIN_CODE.getMsg());

        // With the server stopped, the request fails in transport instead of getting a server
        // code.
        server.stop();
        Answer<RspBaseEntity<String>> down = new Answer<RspBaseEntity<String>>() {};
        FromHttp.getInstance().getLoginCode("13800000000", down);
        // Polls by hand for about 6 s, because await would fail on a missing value; here only the
        // error may arrive.
        for (int i = 0; i < 300 && !down.arrived(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull(down.error);
        assertNull(down.value);
    }

    /**
     * Copies the whole stream into memory. read returns -1 at end of stream, and 0 is not expected
     * with a 4096-byte buffer, so > 0 ends the loop. The finally block closes the stream even if a
     * read throws.
     */
    static byte[] read(String url) throws Exception {
        java.io.InputStream in = new java.net.URL(url).openStream();
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
