// Stand-in for Tencent QQ connect's Tencent entry point. QQ sign-in is not rebuilt: login opens
// nothing and answers its listener on the main looper with a session JSON
// ({"ret":0,"openid","access_token","expires_in"}) made from the app id and the time, and keeps
// that session in its QQToken.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Tencent {
    private static final String TAG = "Tencent(stand-in)";
    private static final long EXPIRES_IN = 90L * 24 * 3600; // seconds

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        long now = System.currentTimeMillis();
        // A new openid on every login, since the time is hashed in; QQ gives one user the same
        // openid for an app.
        String openId = md5Hex(token.getAppId() + ":" + now);
        String accessToken = md5Hex(openId + ":" + scope + ":" + now);
        final JSONObject session = new JSONObject();
        try {
            session.put("ret", 0);
            session.put("openid", openId);
            session.put("access_token", accessToken);
            session.put("expires_in", EXPIRES_IN);
            session.put("msg", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        token.setOpenId(openId);
        token.setAccessToken(accessToken, "" + EXPIRES_IN);
        Log.i(TAG, "login scope=" + scope + " -> openid " + openId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(session);
            }
        });
        return 0;
    }

    /** No QQ activity is ever started, so there is no result to handle. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
