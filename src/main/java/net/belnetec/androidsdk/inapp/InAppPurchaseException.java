/*
 * Checked exception for in-app purchase errors. It either keeps a message and cause, or builds its
 * message from ErrorFormatter's text.
 */
package net.belnetec.androidsdk.inapp;

import net.belnetec.androidsdk.common.ErrorFormatter;

public class InAppPurchaseException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public InAppPurchaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public InAppPurchaseException(String message) {
        super(message);
    }

    /**
     * The numeric error codes and description are not kept as fields; they exist only inside the
     * formatted message string.
     */
    public InAppPurchaseException(String message, int error, String description) {
    	super((new ErrorFormatter(message, error, description)).toString());
    }
    
    public InAppPurchaseException(String message, int error, int errorCode, String description) {
    	super((new ErrorFormatter(message, error, errorCode, description)).toString());
    }

    public InAppPurchaseException(Throwable cause) {
        super(cause);
    }

}
