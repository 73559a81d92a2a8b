/*
 * Stand-in for the Facebook SDK's GameRequestDialog. Facebook's request service can't be had here:
 * show starts the request screen for result with the content; OK answers the registered callback
 * with a new request id and the content's recipients, anything else with onCancel. A request with
 * no message fails at once with onError.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GameRequestDialog {

    static final int REQUEST_CODE = 64213;

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    private final Activity activity;
    private FacebookCallback<Result> callback;
    private GameRequestContent content;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, callback == null ? null : (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                // Recipients are taken from the content; the SDK reports those the request went
                // to, from the screen's answer.
                List<String> recipients = content.getRecipients();
                callback.onSuccess(new Result(UUID.randomUUID().toString(), recipients == null ? new ArrayList<>() : recipients));
            } else {
                callback.onCancel();
            }
        });
    }

    public void show(GameRequestContent content) {
        this.content = content;
        if (content.getMessage() == null || content.getMessage().isEmpty()) {
            if (callback != null) callback.onError(new FacebookException("A game request must have a message"));
            return;
        }
        activity.startActivityForResult(new Intent("com.facebook.share.GAME_REQUEST").putExtras(content.getParameters()), REQUEST_CODE);
    }
}
