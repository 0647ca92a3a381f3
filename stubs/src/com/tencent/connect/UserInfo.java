// Stand-in for Tencent QQ connect's UserInfo. There is no QQ server: getUserInfo answers on the
// main looper with a profile whose nickname is made from the session's openid, or with onError
// when the token holds no session.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || !token.isSessionValid()) {
                    listener.onError(new UiError(-1, "no valid QQ session", null));
                    return;
                }
                String openId = token.getOpenId();
                JSONObject info = new JSONObject();
                try {
                    info.put("ret", 0);
                    info.put("msg", "");
                    // The nickname is "QQ" plus the openid's last six characters, not the user's
                    // real QQ nickname.
                    info.put("nickname", "QQ" + openId.substring(Math.max(0, openId.length() - 6)));
                } catch (JSONException e) {
                    listener.onError(new UiError(-2, e.getMessage(), null));
                    return;
                }
                listener.onComplete(info);
            }
        });
    }
}
