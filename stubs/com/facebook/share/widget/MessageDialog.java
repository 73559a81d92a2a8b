/*
 * Stand-in for the Facebook SDK's MessageDialog: shows only where Messenger is installed, and sends
 * the link there.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;

public class MessageDialog {

    private static final String MESSENGER_PACKAGE = "com.facebook.orca";

    public static boolean canShow(Class<?> contentType) {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null || !ShareLinkContent.class.isAssignableFrom(contentType)) return false;
        try {
            context.getPackageManager().getPackageInfo(MESSENGER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void show(Activity activity, ShareLinkContent content) {
        if (!canShow(content.getClass())) return;
        // Only the URL goes to Messenger, as plain text; the SDK hands Messenger the whole
        // content.
        activity.startActivity(new Intent(Intent.ACTION_SEND)
                .setPackage(MESSENGER_PACKAGE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl())));
    }
}
