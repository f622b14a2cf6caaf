/*
 * A server-side error type that passes message, status code, reason and details unchanged to its
 * parent.
 */
package net.belnetec.androidsdk.common.exceptions;

@SuppressWarnings("unused")
public class AuthException extends ServerSideException
{
    public AuthException(String msg, int code, String reason, String details)
    {
        super(msg, code, reason, details);
    }
}
