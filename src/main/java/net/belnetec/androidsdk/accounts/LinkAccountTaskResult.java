package net.belnetec.androidsdk.accounts;

/**
 * Result of every link call; fields are set only by the constructor. Either account may be null,
 * and hasOtherAccount separates a result carrying a second account from one without.
 */
public class LinkAccountTaskResult {
    /**
     * Contains account that was queried.
     */
    private Account _account;

    /**
     * Contains other account with the same link credentials used in Link call.
     */
    private Account _otherAccount;

    /**
     * Gets account that was queried.
     *
     * @return Account that was queried.
     */
    public Account getAccount() {
        return _account;
    }

    /**
     * Gets other account with the same link credentials used in Link call.
     *
     * @return Other account with the same link credentials used in Link call.
     */
    public Account getOtherAccount() {
        return _otherAccount;
    }

    /**
     * Checks whether {@link #_otherAccount} field is set.
     *
     * @return <c>true</c> if {@link #_otherAccount} field is set. Otherwise return <c>false</c>.
     */
    public boolean hasOtherAccount() {
        return _otherAccount != null;
    }

    /**
     * Constructor.
     *
     * @param account      Contains account that was queried.
     * @param otherAccount Contains other account with the same link credentials used in Link call.
     */
    public LinkAccountTaskResult(final Account account, final Account otherAccount) {
        this._account = account;
        this._otherAccount = otherAccount;
    }
}
