/*
 * Checked exception type for this SDK; its four constructors pass the message and cause straight
 * on to Exception.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

public class MaxwellException extends Exception {
    public MaxwellException() {
    }

    public MaxwellException(String s) {
        super(s);
    }

    public MaxwellException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public MaxwellException(Throwable throwable) {
        super(throwable);
    }
}
