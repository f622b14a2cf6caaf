/*
 * A client-side runtime error that always reports one fixed message about a missing API token.
 */
package net.belnetec.androidsdk.common.exceptions;

public class ApiKeyNotFoundException extends ClientSideException
{
    @Override
    public String getMessage()
    {
        return "Api Token is not defined!";
    }
}
