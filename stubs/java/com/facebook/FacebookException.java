/* Stand-in for the Facebook SDK (com.facebook): its sign-in service cannot run here. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
