// Stands in for the Facebook SDK (com.facebook): Facebook's sign-in service is not here.
package com.facebook;

/**
 * A failed Facebook operation.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
