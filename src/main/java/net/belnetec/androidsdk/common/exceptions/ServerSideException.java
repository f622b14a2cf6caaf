package net.belnetec.androidsdk.common.exceptions;

import net.belnetec.androidsdk.common.ErrorFormatter;

/**
 * <p>An exception with backend server</p>
 */
public class ServerSideException extends Exception
{
    private static final long serialVersionUID = -2772478004641855026L;

    /**
     * With no code given, mStatusCode stays 0, which isTemporary() treats as temporary.
     */
    public ServerSideException ()
    {
        super();
        mReason = "";
    }

    public ServerSideException(String msg, int code)
    {
        super(new ErrorFormatter(msg, code).toString());
        mReason = "";
        mStatusCode = code;
    }

    public ServerSideException(String msg, int code, String reason)
    {
        super(new ErrorFormatter(msg, code, reason).toString());
        // The reason goes only into the message text here; getReason() still returns "".
        mReason = "";
        mStatusCode = code;
    }

    public ServerSideException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
        mReason = "";
    }

    public ServerSideException(String msg, int code, String reason, String details)
    {
        super(new ErrorFormatter(msg, code, reason, details).toString());
        mStatusCode = code;
        // Only this constructor stores the reason. A null argument makes getReason() return null.
        mReason = reason;
    }

    /**
     * @return true if the status code is not a 4xx code
     */
    public boolean isTemporary()
    {
        // Only 4xx codes count as permanent. For example, 404 gives false, while 503 and 0 (no
        // code) give true.
        return (mStatusCode < 400 || mStatusCode >= 500);
    }

    /**
     * Get client-server transaction HTTP Status Code.<br>
     * For example, 401 is Unauthorized
     * @return HTTP Status Code
     */
    public int getStatusCode()
    {
        return mStatusCode;
    }

    /**
     * Get custom message, often describes the HTTP Status Code.
     * @return Custom message
     */
    public String getReason()
    {
        return mReason;
    }

    private String mReason;
    private int mStatusCode;
}
