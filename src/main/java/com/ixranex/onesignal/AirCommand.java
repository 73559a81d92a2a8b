/*
 * Connects commands sent from the AIR side to the OneSignal SDK. call reads the command name from
 * the first argument, resolves it against the commands enum, converts the remaining arguments with
 * Conversions and runs the matching helper. A few commands return a value at once. The
 * asynchronous ones report later through SDK handlers that send status events via
 * MyExtension.toDispatch, using event names from ExConsts. The activity is cached on the first
 * call and later used for the dialog, SDK init and channel creation. After initSDK succeeds, the
 * same object also serves as permission, subscription and email observer.
 */
package com.ixranex.onesignal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.zalvolio.Conversions;
import com.onesignal.OSEmailSubscriptionObserver;
import com.onesignal.OSEmailSubscriptionStateChanges;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCommand implements FREFunction, OSPermissionObserver, OSSubscriptionObserver, OSEmailSubscriptionObserver{
	/**
	 * Constant names must match the command strings from AIR exactly, including case (note
	 * setlocationshared), because call resolves them with valueOf.
	 */
	private enum commands{
		isTestVersion,
		getRequiresUserPrivacyConsent,
		setRequiresUserPrivacyConsent,
		consentGranted,
		setLogLevel,
		initSDK,
		setInFocusDisplayType,
		getInFocusDisplayType,
		getPermissionSubscriptionState,
		getTags,
		sendTag,
		sendTags,
		deleteTag,
		deleteTags,
		setSubscription,
		setEmail,
		logoutEmail,
		setExternalUserId,
		removeExternalUserId,
		setlocationshared,
		promptLocation,
		postNotification,
		cancelNotification,
		clearOneSignalNotifications,
		enableVibrate,
		enableSound,
		createNotificationChannel
	}
	
	private boolean isDialogCalled = false;
	private boolean isDialogClicked = false;
	
	/**
	 * Null until the first call, which fills it from the FREContext; every later call reuses that
	 * same activity.
	 */
	private Activity _activity;

	public AirCommand(){}
	
	/**
	 * Each observer callback turns the SDK's state change into JSON text and forwards it to AIR as
	 * a status event.
	 */
	@Override
	public void onOSPermissionChanged(OSPermissionStateChanges stateChanges){
		MyExtension.toDispatch(ExConsts.OS_PERMISSION_CHANGED, stateChanges.toJSONObject().toString());
	}

	@Override
	public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges){
		MyExtension.toDispatch(ExConsts.OS_SUBSCRIPTION_CHANGED, stateChanges.toJSONObject().toString());
	}

	@Override
	public void onOSEmailSubscriptionChanged(OSEmailSubscriptionStateChanges emailSubscriptionStateChanges){
		MyExtension.toDispatch(ExConsts.OS_EMAIL_SUBSCRIPTION_CHANGED, emailSubscriptionStateChanges.toJSONObject().toString());
	}

	// region HELPER METHODS
	private void showTestVersionDialog(){

		// The dialog appears only when neither check returns early, that is, when no demo
		// extension is present and this extension is not registered.
		if ( com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() ){
			return;
		}else if ( com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME) ){
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle("DEMO ANE!");
		builder.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");
		// Not cancelable, so the alert stays up until the user presses OK.
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface di, int i){

				di.dismiss();
				isDialogClicked = true;
			}
		});
		builder.create().show();

		isDialogCalled = true;
	}

	@Override
	public FREObject call(FREContext context, FREObject[] args){

		// Every call, whatever the command, reads args[0] as the command name; the other arguments
		// are read by position, per command.
		String command = Conversions.AirToJava_String(args[0]);

		if ( _activity == null ){
			_activity = context.getActivity();
		}

		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// a null one; neither is caught in this method.
		switch ( commands.valueOf(command) ){
			case isTestVersion:
				showTestVersionDialog();
				break;

			case getRequiresUserPrivacyConsent:
				return Conversions.JavaToAir_Boolean(getRequiresUserPrivacyConsent());

			case setRequiresUserPrivacyConsent:
				setRequiresUserPrivacyConsent(Conversions.AirToJava_Boolean(args[1]));
				break;

			case consentGranted:
				consentGranted(Conversions.AirToJava_Boolean(args[1]));
				break;

			case setLogLevel:
				setLogLevel(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Integer(args[2]));
				break;

			case initSDK:
				initSDK(Conversions.AirToJava_String(args[1]));
				break;

			case setInFocusDisplayType:
				setInFocusDisplayType(Conversions.AirToJava_Integer(args[1]));
				break;

			case getInFocusDisplayType:
				return Conversions.JavaToAir_Integer(getInFocusDisplayType());

			case getPermissionSubscriptionState:
				return Conversions.JavaToAir_String(getPermissionSubscriptionState());

			case getTags:
				getTags();
				break;

			case sendTag:
				sendTag(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
				break;

			case sendTags:
				sendTags(Conversions.AirToJava_String(args[1]));
				break;

			case deleteTag:
				deleteTag(Conversions.AirToJava_String(args[1]));
				break;

			case deleteTags:
				deleteTags(Conversions.AirToJava_String(args[1]));
				break;

			case setSubscription:
				setSubscription(Conversions.AirToJava_Boolean(args[1]));
				break;

			case setEmail:
				setEmail(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
				break;

			case logoutEmail:
				logoutEmail();
				break;

			case setExternalUserId:
				setExternalUserId(Conversions.AirToJava_String(args[1]));
				break;

			case removeExternalUserId:
				OneSignal.removeExternalUserId();
				break;

			case setlocationshared:
				setlocationshared(Conversions.AirToJava_Boolean(args[1]));
				break;

			case promptLocation:
				OneSignal.promptLocation();
				break;

			case postNotification:
				postNotification(Conversions.AirToJava_String(args[1]));
				break;

			case cancelNotification:
				OneSignal.cancelNotification(Conversions.AirToJava_Integer(args[1]));
				break;

			case clearOneSignalNotifications:
				OneSignal.clearOneSignalNotifications();
				break;

			case enableVibrate:
				OneSignal.enableVibrate(Conversions.AirToJava_Boolean(args[1]));
				break;

			case enableSound:
				OneSignal.enableSound(Conversions.AirToJava_Boolean(args[1]));
				break;

			case createNotificationChannel:
				// Only JSONException, meaning a missing or mistyped key, is caught here and sent
				// to the trace log.
				try{
					createNotificationChannel(Conversions.AirToJava_String(args[1]));
				}catch(JSONException e){
					toTrace(e.getMessage());
				}

				break;
		}

		// Commands with no direct result return null to AIR; any outcome they have arrives later
		// as a status event.
		return null;
	}

	/**
	 * On API 26 and above, builds a channel from a JSON description and registers it. Every key
	 * read must be present, or the JSONException ends the method before createNotificationChannel
	 * runs.
	 */
	private void createNotificationChannel(String json) throws JSONException{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){

			JSONObject jo = new JSONObject(json);

			// Importance values 1 to 5 map to MIN through MAX; any other number, including 0,
			// keeps IMPORTANCE_NONE. For example, importance 3 gives IMPORTANCE_DEFAULT.
			int importance = NotificationManager.IMPORTANCE_NONE;

			switch ( jo.getInt("importance") ){
				case 1:
					importance = NotificationManager.IMPORTANCE_MIN;
					break;

				case 2:
					importance = NotificationManager.IMPORTANCE_LOW;
					break;

				case 3:
					importance = NotificationManager.IMPORTANCE_DEFAULT;
					break;

				case 4:
					importance = NotificationManager.IMPORTANCE_HIGH;
					break;

				case 5:
					importance = NotificationManager.IMPORTANCE_MAX;
					break;
			}

			NotificationChannel channel = new NotificationChannel(jo.getString("id"), jo.getString("name"), importance);

			String rawSound = jo.getString("rawSound");
			if ( rawSound.length() > 0){
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.build();

				channel.setSound(
						Uri.parse(
								ContentResolver.SCHEME_ANDROID_RESOURCE
										+ "://"
										+ _activity.getApplicationContext().getPackageName()
										+ "/raw/" + rawSound
						),
						audioAttributes
				);
			}

			// An empty string skips the call; any other value must be a color string that
			// Color.parseColor accepts, such as "#FF0000".
			if ( jo.getString("lightColor").length() > 0 ){
				channel.setLightColor(Color.parseColor(jo.getString("lightColor")));
			}

			String groupId = jo.getString("groupId");
			if ( groupId.length() > 0 ){
				channel.setGroup(groupId);
			}

			// values of -1000 or lower mean "not set"
			int lockscreenVisibility = jo.getInt("lockscreenVisibility");
			if ( lockscreenVisibility > NotificationManager.VISIBILITY_NO_OVERRIDE ){
				channel.setLockscreenVisibility(lockscreenVisibility);
			}

			String desc = jo.getString("desc");
			if ( desc.length() > 0 ){
				channel.setDescription(desc);
			}

			channel.enableLights(jo.getBoolean("isLightsEnabled"));
			channel.enableVibration(jo.getBoolean("isVibrationEnabled"));
			channel.setBypassDnd(jo.getBoolean("bypassDnd"));
			channel.setShowBadge(jo.getBoolean("showBadge"));

			// Each element is read as an int and widened to long; an empty array gives an empty
			// pattern.
			JSONArray ja = jo.getJSONArray("vibrationPattern");
			long[] pattern = new long[ja.length()];
			for ( int i = 0; i < ja.length() ; i++ ){

				pattern[i] = ja.getInt(i);
			}

			channel.setVibrationPattern(pattern);

			// _activity is always set by call before any command runs, so the manager is looked up
			// on the cached activity.
			NotificationManager notificationManager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}else{
			toTrace("Android API is lower than 26. You don't need to call createNotificationChannel at all. This will be ignored.");
		}
	}

	/**
	 * The JSON text goes to the SDK unchanged; the SDK's response object becomes the payload of
	 * the success or failure event.
	 */
	private void postNotification(String json){
		OneSignal.postNotification(json, new OneSignal.PostNotificationResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				MyExtension.toDispatch(ExConsts.POST_NOTIFICATION_SUCCESS, response.toString());
			}

			@Override
			public void onFailure(JSONObject response) {
				MyExtension.toDispatch(ExConsts.POST_NOTIFICATION_FAILURE, response.toString());
			}
		});
	}

	private void setlocationshared(Boolean shared){
		OneSignal.setLocationShared(shared);
	}

	private void setExternalUserId(String externalUserId){
		OneSignal.setExternalUserId(externalUserId);
	}

	/**
	 * Success sends an empty payload; failure sends the error message as the payload.
	 */
	private void logoutEmail(){
		OneSignal.logoutEmail(new OneSignal.EmailUpdateHandler() {
			@Override
			public void onSuccess() {
				MyExtension.toDispatch(ExConsts.LOGOUT_EMAIL_SUCCESS, "");
			}

			@Override
			public void onFailure(OneSignal.EmailUpdateError error) {
				MyExtension.toDispatch(ExConsts.LOGOUT_EMAIL_FAILURE, error.getMessage());
			}
		});
	}

	private void setEmail(String email, String emailAuthHash){

		OneSignal.EmailUpdateHandler handler = new OneSignal.EmailUpdateHandler() {
			@Override
			public void onSuccess() {
				MyExtension.toDispatch(ExConsts.SET_EMAIL_SUCCESS, "");
			}

			@Override
			public void onFailure(OneSignal.EmailUpdateError error) {
				MyExtension.toDispatch(ExConsts.SET_EMAIL_FAILURE, error.getMessage());
			}
		};

		// An empty hash selects the overload without an auth hash; any non-empty value is passed
		// to the SDK along with the email.
		if ( emailAuthHash.length() < 1 ){
			OneSignal.setEmail(
					email,
					handler);
		}else{
			OneSignal.setEmail(
					email,
					emailAuthHash,
					handler);
		}
	}

	private void setSubscription(Boolean enable){
		OneSignal.setSubscription(enable);
	}

	/**
	 * The tags string goes to the SDK as given. An exception thrown at call time is traced rather
	 * than reported to AIR; the server outcome arrives later through the handler's events.
	 */
	private void deleteTags(String tags){
		try{
			OneSignal.deleteTags(tags, new OneSignal.ChangeTagsUpdateHandler() {
				@Override
				public void onSuccess(JSONObject tags) {
					MyExtension.toDispatch(ExConsts.TAGS_DELETE_SUCCESS, tags.toString());
				}

				@Override
				public void onFailure(OneSignal.SendTagsError error) {
					MyExtension.toDispatch(ExConsts.TAGS_DELETE_FAILURE, error.getMessage());
				}
			});
		}catch(Exception e){
			toTrace(e.getMessage());
		}
	}

	/**
	 * Uses the same success and failure event names as deleteTags, so AIR cannot tell the two
	 * apart by event type.
	 */
	private void deleteTag(String tag){
		OneSignal.deleteTag(tag, new OneSignal.ChangeTagsUpdateHandler() {
			@Override
			public void onSuccess(JSONObject tags) {
				MyExtension.toDispatch(ExConsts.TAGS_DELETE_SUCCESS, tags.toString());
			}

			@Override
			public void onFailure(OneSignal.SendTagsError error) {
				MyExtension.toDispatch(ExConsts.TAGS_DELETE_FAILURE, error.getMessage());
			}
		});
	}

	/**
	 * The string is parsed into a JSONObject first; invalid JSON throws, the catch below traces
	 * it, and no request is sent.
	 */
	private void sendTags(String tags){

		try{
			OneSignal.sendTags(new JSONObject(tags), new OneSignal.ChangeTagsUpdateHandler() {
				@Override
				public void onSuccess(JSONObject tags) {
					MyExtension.toDispatch(ExConsts.TAGS_SEND_SUCCESS, tags.toString());
				}

				@Override
				public void onFailure(OneSignal.SendTagsError error) {
					MyExtension.toDispatch(ExConsts.TAGS_SEND_FAILURE, error.getMessage());
				}
			});
		}catch(Exception e){
			toTrace(e.getMessage());
		}

	}

	/**
	 * No handler is passed, so no success or failure event reaches AIR for this command.
	 */
	private void sendTag(String key, String value){
		OneSignal.sendTag(key, value);
	}
	
	private void getTags(){
		OneSignal.getTags(new OneSignal.GetTagsHandler() {
			@Override
			public void tagsAvailable(JSONObject tags) {
				// A null result is replaced so that AIR always receives valid JSON, "{}" at the
				// least.
				if ( tags == null ){
					tags = new JSONObject();
				}

				MyExtension.toDispatch(ExConsts.TAGS_GET, tags.toString());
			}
		});

	}
	
	/**
	 * A synchronous snapshot, serialized to JSON text and returned directly to AIR.
	 */
	private String getPermissionSubscriptionState(){
		return OneSignal.getPermissionSubscriptionState().toJSONObject().toString();
	}
	
	/**
	 * Inverse of setInFocusDisplayType: InAppAlert gives 1 and Notification gives 2; None, or any
	 * other option, stays 0.
	 */
	private int getInFocusDisplayType(){
		
		int result = 0;
		
		switch(OneSignal.currentInFocusDisplayOption()){
			case InAppAlert:
				result = 1;
			break;
			
			case Notification:
				result = 2;
			break;
		}
		
		return result;
	}
	
	/**
	 * Only 0, 1 and 2 are recognised; any other value, such as 3 or -1, falls back to None.
	 */
	private void setInFocusDisplayType(int value){
		
		OneSignal.OSInFocusDisplayOption type = OneSignal.OSInFocusDisplayOption.None;
		
		switch(value){
			case 0:
				type = OneSignal.OSInFocusDisplayOption.None;
			break;
			
			case 1:
				type = OneSignal.OSInFocusDisplayOption.InAppAlert;
			break;
			
			case 2:
				type = OneSignal.OSInFocusDisplayOption.Notification;
			break;
		}
		
		OneSignal.setInFocusDisplaying(type);
	}

	private void initSDK(String json){

		try{
			// Keys are read in order. A missing or mistyped key throws before builder.init() runs,
			// so the SDK stays uninitialized and only a trace message reports it.
			JSONObject jo = new JSONObject(json);

			OneSignal.Builder builder = OneSignal.startInit(_activity);
			builder.autoPromptLocation(jo.getBoolean("autoPromptLocation"));

			OneSignal.OSInFocusDisplayOption value = OneSignal.OSInFocusDisplayOption.None;
			// Uses the same 0/1/2 scale as setInFocusDisplayType; other values give None.
			switch(jo.getInt("inFocusDisplayOption")){
				case 0:
					value = OneSignal.OSInFocusDisplayOption.None;
					break;

				case 1:
					value = OneSignal.OSInFocusDisplayOption.InAppAlert;
					break;

				case 2:
					value = OneSignal.OSInFocusDisplayOption.Notification;
					break;
			}
			builder.inFocusDisplaying(value);

			builder.disableGmsMissingPrompt(jo.getBoolean("disableGmsMissingPrompt"));
			builder.unsubscribeWhenNotificationsAreDisabled(jo.getBoolean("unsubscribeWhenNotificationsAreDisabled"));
			builder.filterOtherGCMReceivers(jo.getBoolean("filterOtherGCMReceivers"));

			// The handlers are attached to the builder, so they take effect when init() runs
			// below.
			builder.setNotificationReceivedHandler(new ReceivedHandler());
			builder.setNotificationOpenedHandler(new OpenedHandler());

			builder.init();

			// Observers are added only after init succeeds, so a failed initSDK produces no
			// state-change events. Each is removed first, so a repeated initSDK sends no change twice.
			OneSignal.removePermissionObserver(this);
			OneSignal.addPermissionObserver(this);
			OneSignal.removeSubscriptionObserver(this);
			OneSignal.addSubscriptionObserver(this);
			OneSignal.removeEmailSubscriptionObserver(this);
			OneSignal.addEmailSubscriptionObserver(this);

		}catch(Exception e){
			toTrace(e.getMessage());
		}
	}

	/**
	 * Both arguments use one scale: 0 NONE, 1 FATAL, 2 ERROR, 3 WARN, 4 INFO, 5 DEBUG, 6 VERBOSE,
	 * and any other value gives NONE. For example, (5, 0) sets logcat to DEBUG and the visual
	 * level to NONE.
	 */
	private void setLogLevel(int logCatValue, int visualValue){
		OneSignal.LOG_LEVEL logCat = OneSignal.LOG_LEVEL.NONE;
		OneSignal.LOG_LEVEL visual = OneSignal.LOG_LEVEL.NONE;

		switch(logCatValue){
			case 0:
				logCat = OneSignal.LOG_LEVEL.NONE;
			break;

			case 1:
				logCat = OneSignal.LOG_LEVEL.FATAL;
			break;

			case 2:
				logCat = OneSignal.LOG_LEVEL.ERROR;
			break;

			case 3:
				logCat = OneSignal.LOG_LEVEL.WARN;
			break;

			case 4:
				logCat = OneSignal.LOG_LEVEL.INFO;
			break;

			case 5:
				logCat = OneSignal.LOG_LEVEL.DEBUG;
			break;

			case 6:
				logCat = OneSignal.LOG_LEVEL.VERBOSE;
			break;
		}

		switch(visualValue){
			case 0:
				visual = OneSignal.LOG_LEVEL.NONE;
			break;

			case 1:
				visual = OneSignal.LOG_LEVEL.FATAL;
			break;

			case 2:
				visual = OneSignal.LOG_LEVEL.ERROR;
			break;

			case 3:
				visual = OneSignal.LOG_LEVEL.WARN;
			break;

			case 4:
				visual = OneSignal.LOG_LEVEL.INFO;
			break;

			case 5:
				visual = OneSignal.LOG_LEVEL.DEBUG;
			break;

			case 6:
				visual = OneSignal.LOG_LEVEL.VERBOSE;
			break;
		}

		OneSignal.setLogLevel(logCat, visual);
	}

	/**
	 * The flag goes to the SDK as given; it is meaningful once setRequiresUserPrivacyConsent(true)
	 * has made consent required.
	 */
	private void consentGranted(Boolean granted){
		OneSignal.provideUserConsent(granted);
	}

	private void setRequiresUserPrivacyConsent(Boolean required){
		OneSignal.setRequiresUserPrivacyConsent(required);
	}

	private Boolean getRequiresUserPrivacyConsent(){
		return OneSignal.requiresUserPrivacyConsent();
	}

	/**
	 * Tags each trace message with the extension name and this class's simple name.
	 */
	private void toTrace(String msg){

		com.zalvolio.dependency.overrideAir.MyExtension.toTrace(
				ExConsts.ANE_NAME,
				getClass().getSimpleName(),
				msg
		);
	}
	// endregion HELPER METHODS
}
