/*
 * Parses a watch reply about an installed app on top of RspStatusEntity, which supplies
 * readHelper. It reads a length-prefixed link id and a status byte, then a type byte and a data
 * size. For type 60 with a nonzero inner status, it reads an app id and a version into a
 * WatchAppInfo.
 */
package com.api.nble.wtop.watch_info;

import com.api.nble.wtop.RspStatusEntity;
import com.valdatec.watch.app.utils.Logger;

public class RspWatchAppInfo extends RspStatusEntity {

    private    WatchAppInfo watchAppInfo  = null ;
    private  String    phone_linkId ;

    public RspWatchAppInfo(byte[] buf)
    {
        super(buf,false) ;
        int lenStatus = readHelper.readByte() ;
        phone_linkId = readHelper.readString(lenStatus) ;
        byte status = readHelper.readByte() ;

        // A nonzero outer status ends parsing, leaving watchAppInfo null.
        if (status != 0)
        {
            return;
        }
        byte type = readHelper.readByte()  ;
        short  dataSize = readHelper.readShort()  ;
        if (dataSize < 1)
        {
            Logger.e(getClass().getSimpleName(),"数据位长度错误 dataSize="+dataSize);
            return ;
        }
        // Only type 60 is parsed further; here the inner status is the reverse of the outer one,
        // and 0 means there is no app data to read.
        if (type == 60)
        {
            status = readHelper.readByte()  ;
            if(status == 0)
              return;
            watchAppInfo = new WatchAppInfo() ;
            watchAppInfo.appId = readHelper.readInt() ;
            watchAppInfo.appVersion = readHelper.readInt() ;
        }
    }

    public class WatchAppInfo
    {
        int appId  ;
        int     appVersion ;

    }


}
