package com.selnerix;

/**
 * An error with a message meant for the user, optionally pointing to a link (a string resource
 * id, 0 for none). Unexpected ones carry the cause so it can be sent to the developer.
 */
public class UserException extends RuntimeException {

    public final boolean isUnexpectedException;
    private final int resourceIdForLink;
    private final Exception exception;

    public UserException(String message, int resourceIdForLink) {
        this(false, message, resourceIdForLink, null);
    }

    public UserException(boolean isUnexpectedException, String message, int resourceIdForLink, Exception exception) {
        super(message, exception);
        this.isUnexpectedException = isUnexpectedException;
        this.resourceIdForLink = resourceIdForLink;
        this.exception = exception;
    }

    public int getResourceIdForLink() {
        return resourceIdForLink;
    }

    public Exception getException() {
        return exception;
    }
}
