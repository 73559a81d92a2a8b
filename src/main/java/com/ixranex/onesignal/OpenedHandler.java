package com.ixranex.onesignal;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

/**
 * Sends each opened notification to AIR as the open result's JSON text.
 */
public class OpenedHandler implements OneSignal.NotificationOpenedHandler{

	@Override
	public void notificationOpened(OSNotificationOpenResult result){
		// The whole open result goes as JSON text under NOTIFICATION_OPENED.
		MyExtension.toDispatch(ExConsts.NOTIFICATION_OPENED, result.toJSONObject().toString());
	}
}
