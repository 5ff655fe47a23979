package org.security.auth.sasl.client.error;

/**
 * Raised when a SASL digest challenge or response cannot be read.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
