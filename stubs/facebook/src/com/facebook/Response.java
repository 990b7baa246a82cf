// Stand-in for the Facebook SDK for running this app here: the answer to a Graph request.
package com.facebook;

public class Response {

    private final String rawResponse;

    Response(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
