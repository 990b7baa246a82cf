// Stand-in for the Facebook SDK for running this app here: the user cancelled a dialog.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}
