/*
 * Client-side exception for an unknown resource, passing message and cause through the four usual
 * constructor forms to ClientSideException.
 */
package net.belnetec.androidsdk.rcontent;

import net.belnetec.androidsdk.common.exceptions.ClientSideException;

public class UnknownResourceException extends ClientSideException {
    public UnknownResourceException() {
    }

    public UnknownResourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnknownResourceException(String detailMessage) {
        super(detailMessage);
    }

    public UnknownResourceException(Throwable cause) {
        super(cause);
    }
}
