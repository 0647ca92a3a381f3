package com.api.nble.service.api_kit;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts what the service tells third-party phone apps: the watch connection, their data sent to
 * the watch, the watch's data for them and the watch app id their link id was parsed to. Extras use
 * the names of the requests these apps send (com.maibu.action.app.SEND, INTENT_APP_REGISTE_UUID).
 */
public class MbKitHelper {

    public static final String ACTION_CONN_STATE = "com.maibu.action.app.CONN_STATE";
    public static final String ACTION_SEND_ACK = "com.maibu.action.app.SEND_ACK";
    public static final String ACTION_RECEIVE = "com.maibu.action.app.RECEIVE";
    public static final String ACTION_PARSED_UUID = "com.maibu.action.app.INTENT_APP_PARSED_UUID";

    /**
     * Sent with no package set, so every receiver registered for this action gets the state.
     */
    public static void sendBleConnStateToApp(Context context, boolean connected) {
        Intent intent = new Intent(ACTION_CONN_STATE);
        intent.putExtra("connected", connected);
        context.sendBroadcast(intent);
    }

    public static void sendDataAckToApp(Context context, String linkId, Constants.CODE_SEND_ACK ack, int code) {
        Intent intent = new Intent(ACTION_SEND_ACK);
        intent.putExtra("uuid_linkid", linkId);
        // The outcome goes as the constant's name, e.g. "ACK_EC_TIMEOUT", not as its ordinal, so
        // apps compare strings.
        intent.putExtra("ack", ack.name());
        intent.putExtra("code", code);
        context.sendBroadcast(intent);
    }

    public static void sendWatchDataToApp(Context context, String linkId, byte[] data) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.putExtra("uuid_linkid", linkId);
        // The watch bytes go out as given; a null array becomes a null extra.
        intent.putExtra("msg_data", data);
        context.sendBroadcast(intent);
    }

    /**
     * The answer to an app's registration, sent to that app's package: result -1 with the watch app
     * id, -2 for a network failure, -3 when the server refused.
     */
    public static void sendParsedIdToApp(Context context, int result, String linkId, String watchId, int appId,
                                         String packageName) {
        Intent intent = new Intent(ACTION_PARSED_UUID);
        // Limited to the registering app's package, so only that app receives its watch app id.
        intent.setPackage(packageName);
        intent.putExtra("result", result);
        intent.putExtra("uuid_linkid", linkId);
        intent.putExtra("uuid_watchid", watchId);
        intent.putExtra("appid_watch", appId);
        context.sendBroadcast(intent);
    }
}
