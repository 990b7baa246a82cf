// Stand-in for the Facebook SDK for running this app here: the states a stand-in Session goes through.
package com.facebook;

public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    CLOSED
}
