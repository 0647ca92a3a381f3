/*
 * Runs the phone sign-in screens against the StandInServer from TestEnv. The server hands out
 * codes and tokens that the tests read back through lastCode and tokenOf, and it records each
 * request by path. requestCode() is the shared first step: it fills the number in LoginActivity,
 * taps OK and returns the intent for LoginVerificationActivity. Tests then launch that activity
 * themselves, because Robolectric only records started activities. Requests complete outside the
 * main looper, so nextStarted and the test loops idle the looper with short sleeps until the
 * effect appears or a bound is reached.
 */
package com.valdatec.watch.app.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.activity.MainActivity;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.stubs.server.StandInServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Phone sign-in: LoginActivity asks the server stand-in for a code, LoginVerificationActivity checks it. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The number every request uses; it is also the key for lastCode and tokenOf.
     */
    private static final String PHONE = "13800000000";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        // A fresh server for each test, stopped again in tearDown.
        server = TestEnv.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Code requested, code checked by the server, account saved, MainActivity next. */
    @Test
    public void phoneLoginSavesAccountAndOpensMain() throws Exception {
        Intent verify = requestCode();
        assertEquals(LoginVerificationActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(PHONE, verify.getStringExtra("phone"));

        LoginVerificationActivity activity = Robolectric.buildActivity(LoginVerificationActivity.class, verify).setup().get();
        // The code the server generated for PHONE, typed as a user would.
        text(activity, R.id.etCode).setText(server.lastCode(PHONE));
        activity.findViewById(R.id.btnOk).performClick();

        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(SharedPrefHelper.getLoginState());
        // The saved token must be the one the server issued for this account.
        assertEquals(server.tokenOf(PHONE), SharedPrefHelper.getToken());
        // the server has no name for a new account, so the phone number stands in
        assertEquals(PHONE, SharedPrefHelper.getUName());
    }

    /** An empty number is refused on the phone: the error shows, nothing is sent, typing clears it. */
    @Test
    public void emptyPhoneNumberIsRefusedLocally() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btnOk).performClick();
        // A wait before checking that nothing was sent; an absence can only be asserted after time
        // has passed.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.label_error_phone_number), text(activity, R.id.tvInfo).getText().toString());
        assertTrue(server.requests("/user/getlogincode.do").isEmpty());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Typing any character clears the error line.
        text(activity, R.id.etPhone).setText("1");
        assertEquals("", text(activity, R.id.tvInfo).getText().toString());
    }

    /** An empty code is refused on the phone, a wrong one by the server; both show the error and stay signed out. */
    @Test
    public void emptyOrWrongCodeShowsErrorAndStaysSignedOut() throws Exception {
        LoginVerificationActivity activity = Robolectric.buildActivity(LoginVerificationActivity.class, requestCode()).setup().get();
        String error = activity.getString(R.string.lable_error_vefication_code);

        activity.findViewById(R.id.btnOk).performClick();
        assertEquals(error, text(activity, R.id.tvInfo).getText().toString());
        // The empty code is refused before any login request is made.
        assertTrue(server.requests("/user/login.do").isEmpty());

        // A six-digit code that is sure to differ from the real one: "111111" if the real code
        // happens to be "000000".
        text(activity, R.id.etCode).setText(server.lastCode(PHONE).equals("000000") ? "111111" : "000000");
        assertEquals("", text(activity, R.id.tvInfo).getText().toString());
        activity.findViewById(R.id.btnOk).performClick();
        // Up to 250 rounds of 20 ms, until the server's refusal shows as error text.
        for (int i = 0; i < 250 && text(activity, R.id.tvInfo).length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(error, text(activity, R.id.tvInfo).getText().toString());
        // Unlike the empty code, the wrong one did reach the server, exactly once.
        assertEquals(1, server.requests("/user/login.do").size());
        assertFalse(SharedPrefHelper.getLoginState());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Resend is locked for 30 s with a countdown; then a new code is sent and the lock starts again. */
    @Test
    public void resendCodeAfterCountdown() throws Exception {
        LoginVerificationActivity activity = Robolectric.buildActivity(LoginVerificationActivity.class, requestCode()).setup().get();
        String first = server.lastCode(PHONE);
        Button reGet = (Button) activity.findViewById(R.id.btnReGet);
        String label = activity.getString(R.string.label_reget_verification);

        // Ten seconds of looper time in: the button is disabled and shows the label followed by
        // two digits in parentheses.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(reGet.isEnabled());
        assertTrue(reGet.getText().toString().matches(java.util.regex.Pattern.quote(label) + "\\(\\d\\d\\)"));
        // Twenty more seconds, 30 in all, end the lock.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(reGet.isEnabled());
        assertEquals(label, reGet.getText().toString());

        reGet.performClick();
        // Waits until the button is disabled again, which shows the new request went out and the
        // countdown restarted.
        for (int i = 0; i < 250 && reGet.isEnabled(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertFalse(reGet.isEnabled());
        assertEquals(2, server.requests("/user/getlogincode.do").size());
        // The resend produced a new code.
        assertNotEquals(first, server.lastCode(PHONE));
    }

    /** Types PHONE into LoginActivity, asks for a code and returns the intent of the screen that follows. */
    private Intent requestCode() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        text(activity, R.id.etPhone).setText(PHONE);
        activity.findViewById(R.id.btnOk).performClick();
        Intent next = nextStarted();
        // The server must have generated a code before the next screen is used.
        assertNotNull(server.lastCode(PHONE));
        return next;
    }

    private Intent nextStarted() throws Exception {
        // 250 rounds of 20 ms, about 5 s. getNextStartedActivity removes the intent it returns, so
        // each started activity is seen once.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // Fails the test instead of returning null.
        throw new AssertionError("no activity started");
    }

    private static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }
}
