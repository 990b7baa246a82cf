// Stand-in for the Facebook SDK for running this app here: an error reported by the SDK.
package com.facebook;

public class FacebookException extends RuntimeException {
}
