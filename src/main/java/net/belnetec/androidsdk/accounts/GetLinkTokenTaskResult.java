/*
 * Read-only holder pairing a link token with its expiry, both stored exactly as the strings given
 * to the constructor, null included.
 */
package net.belnetec.androidsdk.accounts;

public class GetLinkTokenTaskResult {
    private String _linkToken;
    private String _expiringAt;

    public String getLinkToken() {
        return _linkToken;
    }

    public String getExpiringAt() {
        return _expiringAt;
    }

    public GetLinkTokenTaskResult(String linkToken, String expiringAt) {
        _linkToken = linkToken;
        _expiringAt = expiringAt;
    }
}
