/*
 * Stand-in for the Facebook SDK's ShareDialog. Facebook's sharing service can't be had here: show
 * starts the share screen for result with the content; OK answers the registered callback with
 * success (the post_id extra, if any), anything else with onCancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    static final int REQUEST_CODE = 64207;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback == null ? null : (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra("post_id")));
            } else {
                callback.onCancel();
            }
        });
    }

    public boolean canShow(ShareLinkContent content) {
        return content.getContentUrl() != null && content.getContentUrl().getScheme() != null;
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent("com.facebook.share.SHARE")
                .putExtra("link", content.getContentUrl().toString())
                .putExtra("quote", content.getQuote())
                .putExtra("place", content.getPlaceId())
                .putExtra("page", content.getPageId())
                .putExtra("ref", content.getRef());
        if (content.getShareHashtag() != null) intent.putExtra("hashtag", content.getShareHashtag().getHashtag());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
