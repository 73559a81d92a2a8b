package com.zalvolio.dependency.overrideAir;

import android.util.Log;

/**
 * Shared by the extensions: traces to Logcat and the registration check behind their demo dialog.
 */
public class MyExtension{

	/**
	 * Static and never cleared here, so one flag lasts for the process and is shared by every
	 * extension.
	 */
	private static boolean demoAneFound = false;

	/**
	 * Writes the message to Logcat under the extension's name, with the caller's tag in front.
	 */
	public static void toTrace(String aneName, String tag, String message){
		// A null message is written as "null" by the concatenation, not rejected.
		Log.i(aneName, tag + ": " + message);
	}

	/**
	 * No registration key ships with this build, so no extension counts as registered. Each
	 * extension found unregistered is a demo one.
	 */
	public static boolean isAneRegistered(String aneName){
		// Asking is what marks a demo extension; merely loading one leaves the flag unset.
		demoAneFound = true;
		return false;
	}

	/**
	 * True once some extension has been found unregistered, so that an app shows one demo dialog.
	 */
	public static boolean hasAnyDemoAne(){
		return demoAneFound;
	}
}
