package com.valdatec.watch.app.qqhealth;

import android.content.Context;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.utils.Logger;

import org.json.JSONObject;

/**
 * Listener for the QQ SDK calls: an empty answer or an error is shown as a toast, a JSON answer
 * is handed to doComplete, which callers override.
 */
public class BaseUiListener implements IUiListener {
    private static final String TAG = "BaseUiListener";

    private Context mContext;

    public BaseUiListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onComplete(Object response) {
        // A non-JSON answer or a JSON object with no keys counts as a failed login.
        if (!(response instanceof JSONObject) || ((JSONObject) response).length() == 0) {
            Logger.e(TAG, "onComplete: empty response");
            Toast.makeText(mContext, R.string.label_login_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        doComplete((JSONObject) response);
    }

    /**
     * Reached only with a non-empty JSON object; subclasses override it to read the values.
     */
    protected void doComplete(JSONObject values) {
        // The values hold the session token, so they are not logged.
        Logger.i(TAG, "doComplete");
    }

    @Override
    public void onError(UiError e) {
        Logger.e(TAG, "onError: " + e);
        // The SDK's error message is appended to the failure text.
        Toast.makeText(mContext, mContext.getString(R.string.label_login_fail) + ": " + e.errorMessage,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        // A cancel shows no toast.
        Logger.i(TAG, "onCancel");
    }
}
