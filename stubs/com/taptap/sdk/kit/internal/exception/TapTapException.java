// Stand-in for the TapTap SDK (sign-in service): not the real SDK, only what the bridges call.
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {

    public TapTapException(String message) {
        super(message);
    }
}
