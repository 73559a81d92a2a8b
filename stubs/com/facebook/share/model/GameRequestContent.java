/*
 * Stand-in for the Facebook SDK's GameRequestContent: what a game request sends, kept as the extras
 * that the request screen gets.
 */
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GameRequestContent {

    public enum ActionType { SEND, ASKFOR, TURN }

    public enum Filters { APP_USERS, APP_NON_USERS }

    private final Bundle parameters;

    private GameRequestContent(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return new Bundle(parameters);
    }

    public String getMessage() {
        return parameters.getString("message");
    }

    public List<String> getRecipients() {
        return parameters.getStringArrayList("to");
    }

    public static class Builder {
        private final Bundle parameters = new Bundle();

        /**
         * A null action type throws here, as do a null filter and a null recipient or suggestion
         * list below; the SDK's builder stores such values as given.
         */
        public Builder setActionType(ActionType actionType) {
            parameters.putString("action_type", actionType.name());
            return this;
        }

        public Builder setFilters(Filters filters) {
            parameters.putString("filters", filters.name());
            return this;
        }

        public Builder setData(String data) {
            parameters.putString("data", data);
            return this;
        }

        public Builder setMessage(String message) {
            parameters.putString("message", message);
            return this;
        }

        public Builder setObjectId(String objectId) {
            parameters.putString("object_id", objectId);
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            parameters.putStringArrayList("to", new ArrayList<>(recipients));
            return this;
        }

        public Builder setSuggestions(List<String> suggestions) {
            parameters.putStringArrayList("suggestions", new ArrayList<>(suggestions));
            return this;
        }

        public Builder setTitle(String title) {
            parameters.putString("title", title);
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(new Bundle(parameters));
        }
    }
}
