/*
 * Holds the extension name and the status event type strings used on the Java side. Helpers pass
 * these as the type to MyExtension.toDispatch, which sends each one to AIR as the status event
 * code.
 */
package com.ixranex.onesignal;

public class ExConsts {

	/**
	 * Serves both as the name checked for registration before the demo dialog is shown and as the
	 * tag on every trace message.
	 */
	static public String ANE_NAME = "com.zalvolio.air.extensions.onesignal";
	static public String NOTIFICATION_OPENED = "onNotificationOpened";
	static public String NOTIFICATION_RECEIVED = "onNotificationReceived";
	static public String OS_PERMISSION_CHANGED = "onOSPermissionChanged";
	static public String OS_SUBSCRIPTION_CHANGED = "onOSSubscriptionChanged";
	static public String OS_EMAIL_SUBSCRIPTION_CHANGED = "onOSEmailSubscriptionChanged";
	static public String TAGS_GET = "onTagsGet";
	static public String TAGS_SEND_SUCCESS = "onTagsSendSuccess";
	static public String TAGS_SEND_FAILURE = "onTagsSendFailure";
	static public String TAGS_DELETE_SUCCESS = "onTagsDeleteSuccess";
	static public String TAGS_DELETE_FAILURE = "onTagsDeleteFailure";
	static public String POST_NOTIFICATION_SUCCESS = "onPostNotificationSuccess";
	static public String POST_NOTIFICATION_FAILURE = "onPostNotificationFailure";
	static public String SET_EMAIL_SUCCESS = "onSetEmailSuccess";
	static public String SET_EMAIL_FAILURE = "onSetEmailFailure";
	static public String LOGOUT_EMAIL_SUCCESS = "onLogoutEmailSuccess";
	static public String LOGOUT_EMAIL_FAILURE = "onLogoutEmailFailure";
}
