// Stand-in for MCAuthLib's InvalidCredentialsException (not served by any registry), written from our callers: caught
// around connecting with a premium account (`catch (e: InvalidCredentialsException)`, then `printStackTrace()`).
package com.github.steveice10.mc.auth.exception.request;

/** The account's credentials (e.g. its access token) were rejected. */
public class InvalidCredentialsException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidCredentialsException() {
    }

    public InvalidCredentialsException(String message) {
        super(message);
    }

    public InvalidCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
