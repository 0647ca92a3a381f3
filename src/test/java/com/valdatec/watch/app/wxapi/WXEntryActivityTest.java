package com.valdatec.watch.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.activity.MainActivity;
import com.valdatec.watch.app.activity.WebViewActivity;
import com.valdatec.watch.app.activity.login.LoginActivity;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.qqhealth.QQHealthUtil;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.stubs.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The sign-in chooser: consent and permissions, WeChat, QQ and the shop link. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        server = TestEnv.server();
    }

    @After
    public void tearDown() {
        // resetConfiguration drops the file logging that the permission chain set up, so the next
        // test starts without it.
        server.stop();
        LogManager.resetConfiguration();
    }

    /**
     * On first start the consent dialog comes first; agreeing saves the consent and starts the
     * chain location, storage, camera, whose end writes the log to a file. Later starts skip the dialog.
     */
    @Test
    public void consentStartsPermissionChainEndingInFileLog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File(MaibuWatchApplication.getLogFilePath() + MaibuWatchApplication.getLogFileName());
        // Deleted first, so the contains check below can only pass on text written in this run.
        log.delete();
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No permission is asked for while the consent dialog is up.
        assertNull(Shadows.shadowOf(activity).getLastRequestedPermission());
        // the two titles link to their pages
        Spanned content = (Spanned) ((TextView) dialog.findViewById(R.id.tv_content)).getText();
        ClickableSpan[] links = content.getSpans(0, content.length(), ClickableSpan.class);
        assertEquals("《隐私政策》", content.subSequence(content.getSpanStart(links[0]), content.getSpanEnd(links[0])).toString());
        assertEquals("《用户协议》", content.subSequence(content.getSpanStart(links[1]), content.getSpanEnd(links[1])).toString());
        // Opening the second title must start WebViewActivity with the user agreement URL.
        links[1].onClick(null);
        Intent page = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(WXEntryActivity.URL_USER_AGREEMENT, page.getStringExtra(WebViewActivity.EXTRA_URL));

        dialog.findViewById(R.id.tv_agree).performClick();
        assertFalse(dialog.isShowing());
        // Consent is stored under IS_AGREED_POLICY in the "maibu_state" prefs.
        assertTrue(app.getSharedPreferences("maibu_state", Context.MODE_PRIVATE)
                .getBoolean(SharedPrefHelper.IS_AGREED_POLICY, false));
        // The request codes run 1, 2, 3. Each step asks only after the previous step has been
        // granted.
        grantNext(activity, 1, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        grantNext(activity, 2, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grantNext(activity, 3, Manifest.permission.CAMERA);
        // Written after the last grant, so it reaches the file only if the chain's end switched
        // logging to the file.
        Logger.getLogger("WXEntryActivityTest").info("file log works");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("file log works"));

        // once MainActivity has run, the chain starts at once
        SharedPrefHelper.setCancelFirst();
        // Location is denied, so the chain has something to ask for on the next start.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WXEntryActivity again = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // No new dialog: the latest dialog is still the one from the first start.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // The chain starts at once with the location request (code 1).
        assertEquals(1, Shadows.shadowOf(again).getLastRequestedPermission().requestCode);
    }

    /**
     * The WeChat button reaches the WeChat SDK (here without WeChat: the hint, and the SDK
     * refuses); the code WeChat answers with is exchanged with the server and MainActivity follows.
     */
    @Test
    public void weixinButtonReachesSdkAndItsCodeSignsIn() throws Exception {
        WXEntryActivity activity = chooser();
        activity.findViewById(R.id.btnWeixin).performClick();
        // Without WeChat installed the user gets this hint, and the SDK log shows that sendReq was
        // tried.
        assertEquals("请先安装微信应用", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").toString().contains("sendReq"));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-code-1";
        // Calls onResp directly, as the SDK would after WeChat returns a code.
        activity.onResp(resp);
        Intent next = null;
        // The code is exchanged with the server off the main looper, so this polls for the started
        // activity for up to about 5 s.
        for (int i = 0; i < 250 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = Shadows.shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SharedPrefHelper.getLoginState());
        // The token must be the one the server issued for this WeChat code.
        assertEquals(server.tokenOf("wx:wx-code-1"), SharedPrefHelper.getToken());
    }

    /** The QQ button signs in through the Tencent stand-in, keeps the session, then asks to bind a phone. */
    @Test
    public void qqButtonKeepsSessionAndAsksToBindPhone() {
        WXEntryActivity activity = chooser();
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.btnQq).performClick();
        ShadowLooper.idleMainLooper();

        QQHealthUtil qq = QQHealthUtil.getInstance(app);
        assertNotNull(qq.getOpenId());
        // The session has to last at least 90 days. 90L keeps the product a long: 7,776,000,000 ms
        // does not fit in an int.
        assertTrue(qq.getLoginOuttime() >= before + 90L * 24 * 3600 * 1000);
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // LoginActivity opened from here is titled for binding a phone, not for a plain login.
        assertEquals(login.getString(R.string.label_bind_phone), login.getSupportActionBar().getTitle().toString());
    }

    /** The buy link opens the shop in a browser. */
    @Test
    public void buyLinkOpensShop() {
        WXEntryActivity activity = chooser();
        activity.findViewById(R.id.btnBuy).performClick();
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://shop.example/", next.getDataString());
    }

    /** The chooser on a later start, with the chain's permissions already granted: no dialog, no request. */
    private WXEntryActivity chooser() {
        SharedPrefHelper.setCancelFirst();
        // One permission of each step is granted, enough that the tests using this chooser see no
        // request.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return Robolectric.buildActivity(WXEntryActivity.class).setup().get();
    }

    /** Checks the chain asked for exactly these permissions with this code, then grants them as the system does. */
    private static void grantNext(WXEntryActivity activity, int code, String... permissions) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertEquals(Arrays.asList(permissions), Arrays.asList(request.requestedPermissions));
        // The permission request was recorded as a started activity for a result; its intent is
        // needed to answer it.
        ShadowActivity.IntentForResult sent = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Answers with the extras the platform's permission result uses, so the activity receives
        // the grant as it would from the system.
        Shadows.shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }
}
