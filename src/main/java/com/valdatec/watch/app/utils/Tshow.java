/*
 * Shows the given text as a short toast in the given context.
 */
package com.valdatec.watch.app.utils;

import android.content.Context;
import android.widget.Toast;

public class Tshow {

    public static void showShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
