package net.belnetec.androidsdk.accounts;

/**
 * Fields are set only by the constructor. The expiry stays the raw string it was given and is not
 * parsed into a date.
 */
public class GetLinkCodeTaskResult {
    /**
     * Link code.
     */
    private String _linkCode;

    /**
     * {@link #_linkCode} expiration date and time.
     */
    private String _expiringAt;

    /**
     * Gets link code.
     *
     * @return Link code.
     */
    public String getLinkCode() {
        return _linkCode;
    }

    /**
     * Gets {@link #_linkCode} expiration date and time.
     *
     * @return {@link #_linkCode} expiration date and time.
     */
    public String getExpiringAt() {
        return _expiringAt;
    }

    /**
     * Constructor.
     *
     * @param linkCode Link code.
     * @param expiringAt {@link #_linkCode} expiration date and time.
     */
    public GetLinkCodeTaskResult(final String linkCode, final String expiringAt) {
        this._linkCode = linkCode;
        this._expiringAt = expiringAt;
    }
}
