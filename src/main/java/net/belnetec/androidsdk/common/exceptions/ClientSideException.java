/*
 * An unchecked exception for client-side failures. Its constructors pass a message, a cause or
 * both to RuntimeException, and one builds the message from ErrorFormatter's text.
 */
package net.belnetec.androidsdk.common.exceptions;

import net.belnetec.androidsdk.common.ErrorFormatter;

public class ClientSideException extends RuntimeException
{

    public ClientSideException()
    {
        super();
    }

    public ClientSideException(String msg, Throwable t)
    {
        super(msg, t);
    }

    /**
     * The code and reason survive only inside the formatted message string; no field keeps them
     * for later reading.
     */
    public ClientSideException(String msg, int code, String reason)
    {
        super(new ErrorFormatter(msg, code, reason).toString());
    }

    public ClientSideException(String s)
    {
        super(s);
    }

    public ClientSideException(Throwable cause)
    {
        super(cause);
    }
}
