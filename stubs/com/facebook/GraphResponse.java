/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer to a Graph API request, with its error
 * or none.
 */
package com.facebook;

public class GraphResponse {

    private final FacebookRequestError error;

    public GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
