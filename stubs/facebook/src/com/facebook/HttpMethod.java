// Stand-in for the Facebook SDK for running this app here: the HTTP method of a Graph request.
package com.facebook;

public enum HttpMethod {
    GET
}
