package net.belnetec.androidsdk.common.exceptions;

/**
 * <h>Client side exception if no internet connection or connection problems</h>
 */
public class PingFailedException extends Exception
{
    /**
     * Fixed so serialized instances stay readable after the class changes.
     */
    private static final long serialVersionUID = -911449186377316672L;

    public PingFailedException(String msg)
    {
        super(msg);
    }
}
