/*
 * Maps index 0 to camera, 1 to GPS, 2 to phone built with 0, and 3 to message notify commands,
 * each newly created; any other index yields null.
 */
package com.api.nble.wtop.notify;

public class WatchNotifyBuilder {

	public static INotifyCmd getNotifyCmd(int idx) {
		INotifyCmd nCmd=null;
		switch(idx) {
			case 0:
				nCmd = new CameraNotify();
				break;
			case 1:
				nCmd = new GpsNotify();
				break;
			case 2:
				nCmd = new PhoneNotify(0);
				break;
			case 3:
				nCmd = new MessageNotify();
				break;
		}
		return nCmd;
	}
}
