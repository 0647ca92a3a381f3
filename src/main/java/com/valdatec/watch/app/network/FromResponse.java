/*
 * Callback base that is both the Volley success and error listener, and recovers its generic
 * argument by reflection so FromRequest can tell Gson what to build.
 */
package com.valdatec.watch.app.network;

import com.android.volley.Response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class FromResponse<T> implements Response.Listener<T>,Response.ErrorListener {
    private Type type;

    /**
     * Works only on a subclass that fixes T directly, such as an anonymous new
     * FromResponse<RspBaseEntity<RstLogin>>(){}; otherwise the cast fails. The result is cached
     * after the first lookup.
     */
    public Type getType() {
        if (type == null) {
            type = ((ParameterizedType) getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0];
        }

        return type;
    }
}
