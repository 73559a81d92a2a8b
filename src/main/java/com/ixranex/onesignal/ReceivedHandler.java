package com.ixranex.onesignal;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

/**
 * Sends each notification that arrives to AIR as its JSON text.
 */
public class ReceivedHandler implements OneSignal.NotificationReceivedHandler{

	@Override
	public void notificationReceived(OSNotification notification){
		// The whole notification goes as JSON text under NOTIFICATION_RECEIVED.
		MyExtension.toDispatch(ExConsts.NOTIFICATION_RECEIVED, notification.toJSONObject().toString());
	}
}
