/*
 * Forwards user data from the watch to the SDK side: the link id and byte payload set through the
 * setters are posted together as an EvThrdUserData event on the default EventBus.
 */
package com.api.nble.wtop.notify;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.api.nble.service.api_kit.EvThrdUserData;
import com.api.nble.util.BtLogger;

import de.greenrobot.event.EventBus;

public class WUserReq implements INotifyCmd {
    private String phone_linkId;
    private byte[] data;

    @Override
    public void action(Context context) {
        BtLogger.i("WUserReq","====phone_app_id_value="+phone_linkId+"  data="+data);
        BtLogger.e(getClass().getSimpleName(),"用户数据响应回来分发到SDK");
        //通过eventbus 分发到SDK
        EventBus.getDefault().post(new EvThrdUserData(phone_linkId,data));
    }

    public void setPhone_linkId(String phone_linkId) {
        this.phone_linkId = phone_linkId;
    }
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public void action(Context context, IWatchReqResponse wreqResponse, RequestQueue mQueue) {
        action(context);
    }
}
