/*
 * Volley POST request that sends a prepared form map and parses the reply body with Gson into the
 * type captured by its FromResponse, which also serves as the error listener. Replies whose
 * RspBaseEntity code equals NC_TOKEN_INVALID never reach the caller: stored preferences are reset
 * and the application is restarted instead.
 */
package com.valdatec.watch.app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.api.nble.util.BtLogger;
import com.valdatec.watch.app.network.entity.RspBaseEntity;
import com.valdatec.watch.app.utils.SecurityUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class FromRequest<T> extends Request<T> {

    private static final String TAG = FromRequest.class.getSimpleName();

    private FromResponse<T> response;
    private Map<String, String> params;

    public FromRequest(String url, Map<String, String> params, FromResponse<T> response) {
        super(Method.POST, url, response);
        BtLogger.i(TAG, "url = " + url);
        // 5000 ms timeout with zero retries, so a timed-out POST fails instead of being sent
        // again.
        setRetryPolicy(new DefaultRetryPolicy(5000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Responses are never cached, so every call reaches the server.
        setShouldCache(false);
        this.response = response;
        this.params = params;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        BtLogger.d(TAG, "parseNetworkResponse");
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            Gson gson = new Gson();
            BtLogger.d(TAG, this.response.getType().toString());
            return Response.success(gson.<T>fromJson(jsonString, this.response.getType()),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T t) {
        BtLogger.d(TAG, "deliverResponse response=" + response);
        // Only parsed objects that are RspBaseEntity are checked; a token-invalid code clears the
        // saved login and restarts the application.
        if(t instanceof RspBaseEntity && ((RspBaseEntity) t).getCode() == NetCode.NC_TOKEN_INVALID.getCode()){
            response = null;
            SharedPrefHelper.reset();
            SecurityUtils.restartApplication();
            return;
        }
        response.onResponse(t);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        BtLogger.d(TAG, "getParams");
        return params;
    }
}
